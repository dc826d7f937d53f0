/*
 * Holds a "publickey" SSH_MSG_USERAUTH_REQUEST that carries a signature: the algorithm name,
 * public key and signature, plus the user name and service name from the superclass. accept passes
 * it to the Handler overload for this type, and handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.security.PublicKey;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST with the method "publickey" and a signature.
 */
public class SshMsgUserAuthRequestPublicKeySignature extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPublicKeySignature.Handler> {

    public final String publicKeyAlgorithm;
    public final PublicKey publicKey;
    /**
     * Stored as given; this class neither verifies it nor matches it against the key.
     */
    public final Signature signature;

    public SshMsgUserAuthRequestPublicKeySignature(String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey, Signature signature) {
        super(username, serviceName);
        this.publicKeyAlgorithm = publicKeyAlgorithm;
        this.publicKey = publicKey;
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
        // The key and signature print with their own toString and are not quoted; null values
        // print as null.
        return "SshMsgUserAuthRequestPublicKeySignature{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", publicKeyAlgorithm=" + '\'' + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                ", signature=" + signature +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthRequestPublicKeySignature message, Connection<Message> connection);
    }
}
