/*
 * Immutable value for the group message of the group-exchange key exchange. It carries the two big
 * integers p and g, and accept forwards it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.math.BigInteger;

/**
 * Group exchange message (RFC 4419): SSH_MSG_KEX_DH_GEX_GROUP.
 */
public class SshMsgKexDhGexGroup extends Message<SshMsgKexDhGexGroup.Handler> {

    public final BigInteger p;
    public final BigInteger g;

    public SshMsgKexDhGexGroup(BigInteger p, BigInteger g) {
        this.p = p;
        this.g = g;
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
        // BigInteger.toString prints both values in decimal, which for a group of thousands of
        // bits runs to hundreds of digits.
        return "SshMsgKexDhGexGroup{" +
                "p=" + p +
                ", g=" + g +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhGexGroup message, Connection<Message> connection);
    }
}
