/*
 * Immutable value for a keyboard-interactive challenge: a name, an instruction, a language tag and
 * a list of prompts. accept hands it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.List;

/**
 * Keyboard-interactive message (RFC 4256): SSH_MSG_USERAUTH_INFO_REQUEST.
 */
public class SshMsgUserAuthInfoRequest extends Message<SshMsgUserAuthInfoRequest.Handler> {

    public final String name;
    public final String instruction;
    public final String languageTag;
    /**
     * Stored as the list passed in. The constructor allows an empty list, and RFC 4256 permits
     * zero prompts.
     */
    public final List<UserAuthInfoRequestPrompt> prompts;

    public SshMsgUserAuthInfoRequest(String name, String instruction, String languageTag, List<UserAuthInfoRequestPrompt> prompts) {
        this.name = name;
        this.instruction = instruction;
        this.languageTag = languageTag;
        this.prompts = prompts;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // Quotes the three strings and prints each prompt, in list order, through
        // UserAuthInfoRequestPrompt's toString.
        return "SshMsgUserAuthInfoRequest{name='" + name + "', instruction='" + instruction +
                "', languageTag='" + languageTag + "', prompts=" + prompts + '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthInfoRequest message, Connection<Message> connection);
    }
}
