/*
 * Immutable value for the fixed-group key-exchange init message, carrying one big integer e; it is
 * the counterpart of the group-exchange init. accept forwards it to the Handler with the
 * connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.math.BigInteger;

/**
 * Key exchange message (RFC 4253 section 8): SSH_MSG_KEXDH_INIT.
 */
public class SshMsgKexDhInit extends Message<SshMsgKexDhInit.Handler> {

    public final BigInteger e;

    public SshMsgKexDhInit(BigInteger e) {
        // Stored as given with no range check, so a null or out-of-range value reaches the handler
        // unchanged.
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
        return "SshMsgKexDhInit{" +
                "e=" + e +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhInit message, Connection<Message> connection);
    }
}
