/*
 * Immutable value for an authentication failure: the methods that can still continue, and whether
 * the last attempt partly succeeded. accept dispatches it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.List;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_FAILURE.
 */
public class SshMsgUserAuthFailure extends Message<SshMsgUserAuthFailure.Handler> {

    /**
     * The caller's list reference, not a copy. A list such as [publickey, password] prints that
     * way in toString.
     */
    public final List<String> authentications;
    /**
     * True when the attempt succeeded but more methods are still required.
     */
    public final boolean partialSuccess;

    public SshMsgUserAuthFailure(List<String> authentications, boolean partialSuccess) {
        this.authentications = authentications;
        this.partialSuccess = partialSuccess;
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
        return "SshMsgUserAuthFailure{" +
                "authentications=" + authentications +
                ", partialSuccess=" + partialSuccess +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthFailure message, Connection<Message> connection);
    }
}
