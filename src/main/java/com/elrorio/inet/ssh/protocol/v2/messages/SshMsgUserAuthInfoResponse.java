/*
 * Immutable value for the answers to a keyboard-interactive challenge. accept passes it to the
 * Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.List;

/**
 * Keyboard-interactive message (RFC 4256): SSH_MSG_USERAUTH_INFO_RESPONSE.
 */
public class SshMsgUserAuthInfoResponse extends Message<SshMsgUserAuthInfoResponse.Handler> {

    /**
     * One entry per prompt, in prompt order under RFC 4256. The constructor does not compare the
     * count with any request.
     */
    public final List<String> responses;

    public SshMsgUserAuthInfoResponse(List<String> responses) {
        this.responses = responses;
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
        // Prints every response verbatim through List.toString.
        return "SshMsgUserAuthInfoResponse{" +
                "responses=" + responses +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthInfoResponse message, Connection<Message> connection);
    }
}
