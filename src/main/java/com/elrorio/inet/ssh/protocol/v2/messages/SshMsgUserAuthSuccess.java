/*
 * Marks SSH_MSG_USERAUTH_SUCCESS, which has no fields. accept passes it to the Handler overload
 * for this type, and handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_SUCCESS.
 */
public class SshMsgUserAuthSuccess extends Message<SshMsgUserAuthSuccess.Handler> {

    public SshMsgUserAuthSuccess() {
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
        // The empty string adds nothing, so the result is SshMsgUserAuthSuccess{}.
        return "SshMsgUserAuthSuccess{" +
                "" +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthSuccess message, Connection<Message> connection);
    }
}
