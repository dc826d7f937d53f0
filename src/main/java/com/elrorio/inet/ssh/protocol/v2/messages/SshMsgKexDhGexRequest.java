/*
 * Immutable value for the group-exchange request, holding three ints: min, n and max. accept hands
 * it to the Handler together with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Group exchange message (RFC 4419): SSH_MSG_KEX_DH_GEX_REQUEST.
 */
public class SshMsgKexDhGexRequest extends Message<SshMsgKexDhGexRequest.Handler> {

    /**
     * Bit sizes; per RFC 4419 the group chosen should lie between min and max, for example min
     * 2048 and max 8192. The constructor does not check their order.
     */
    public final int min;
    public final int n;
    public final int max;

    public SshMsgKexDhGexRequest(int min, int n, int max) {
        this.min = min;
        this.n = n;
        this.max = max;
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
        return "SshMsgKexDhGexRequest{" +
                "min=" + min +
                ", n=" + n +
                ", max=" + max +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhGexRequest message, Connection<Message> connection);
    }
}
