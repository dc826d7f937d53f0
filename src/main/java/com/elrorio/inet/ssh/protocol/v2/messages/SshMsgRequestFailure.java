/*
 * Fieldless reply saying a global request failed. It names no request, so under RFC 4254 replies
 * are matched to requests in the order those were sent. accept forwards it to the Handler with the
 * connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_REQUEST_FAILURE.
 */
public class SshMsgRequestFailure extends Message<SshMsgRequestFailure.Handler> {

    public SshMsgRequestFailure() {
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
        // Always prints SshMsgRequestFailure{}.
        return "SshMsgRequestFailure{" +
                "" +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgRequestFailure message, Connection<Message> connection);
    }
}
