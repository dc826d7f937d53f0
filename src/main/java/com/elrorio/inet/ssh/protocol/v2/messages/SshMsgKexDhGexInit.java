/*
 * Immutable value for the group-exchange init message, carrying the single big integer e. accept
 * passes it to the Handler with the connection it arrived on.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.math.BigInteger;

/**
 * Group exchange message (RFC 4419): SSH_MSG_KEX_DH_GEX_INIT.
 */
public class SshMsgKexDhGexInit extends Message<SshMsgKexDhGexInit.Handler> {

    public final BigInteger e;

    public SshMsgKexDhGexInit(BigInteger e) {
        this.e = e;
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
        // Prints e in decimal through BigInteger.toString, so the line grows with the size of the
        // group in use.
        return "SshMsgKexDhGexInit{" +
                "e=" + e +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhGexInit message, Connection<Message> connection);
    }
}
