/*
 * Immutable value for the older form of the group-exchange request, which carries the single int n
 * instead of a min and max range. accept passes it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Group exchange message (RFC 4419): SSH_MSG_KEX_DH_GEX_REQUEST_OLD.
 */
public class SshMsgKexDhGexRequestOld extends Message<SshMsgKexDhGexRequestOld.Handler> {

    public final int n;

    public SshMsgKexDhGexRequestOld(int n) {
        // Stored unchecked, so zero or a negative value reaches the handler as is.
        this.n = n;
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
        return "SshMsgKexDhGexRequestOld{" +
                "n=" + n +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhGexRequestOld message, Connection<Message> connection);
    }
}
