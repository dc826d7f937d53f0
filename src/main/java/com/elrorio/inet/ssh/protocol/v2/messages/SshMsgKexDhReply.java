/*
 * Immutable value for the fixed-group key-exchange reply, with the same four fields as the
 * group-exchange reply: raw host key blob, parsed PublicKey, big integer f and a Signature. accept
 * dispatches it to the Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Key exchange message (RFC 4253 section 8): SSH_MSG_KEXDH_REPLY.
 */
public class SshMsgKexDhReply extends Message<SshMsgKexDhReply.Handler> {

    /**
     * Held next to hostKey because the exchange hash covers the encoded blob exactly as sent,
     * which a re-encoded PublicKey need not reproduce.
     */
    public final byte[] hostKeyBlob;
    public final PublicKey hostKey;
    public final BigInteger f;
    public final Signature signature;

    public SshMsgKexDhReply(byte[] hostKeyBlob, PublicKey hostKey, BigInteger f, Signature signature) {
        this.hostKeyBlob = hostKeyBlob;
        this.hostKey = hostKey;
        this.f = f;
        this.signature = signature;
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
        // Prints the blob byte by byte in decimal via Arrays.toString.
        return "SshMsgKexDhReply{" +
                "hostKeyBlob=" + Arrays.toString(hostKeyBlob) +
                ", hostKey=" + hostKey +
                ", f=" + f +
                ", signature=" + signature +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexDhReply message, Connection<Message> connection);
    }
}
