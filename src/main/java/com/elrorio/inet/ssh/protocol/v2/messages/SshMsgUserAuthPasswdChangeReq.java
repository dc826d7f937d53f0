/*
 * Immutable value for the server's request that the user change an expired password, carrying a
 * prompt and its language tag. accept passes it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_PASSWD_CHANGEREQ.
 */
public class SshMsgUserAuthPasswdChangeReq extends Message<SshMsgUserAuthPasswdChangeReq.Handler> {

    /**
     * Text to show the user before asking for a new password; stored unchecked.
     */
    public final String prompt;
    public final String languageTag;

    public SshMsgUserAuthPasswdChangeReq(String prompt, String languageTag) {
        this.prompt = prompt;
        this.languageTag = languageTag;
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
        // Both strings print in single quotes, for example prompt='Change now', languageTag=''.
        return "SshMsgUserAuthPasswdChangeReq{" +
                "prompt=" + '\'' + prompt + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthPasswdChangeReq message, Connection<Message> connection);
    }
}
