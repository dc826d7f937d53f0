/*
 * Holds a "publickey" SSH_MSG_USERAUTH_REQUEST without a signature: the algorithm name and public
 * key, plus the user name and service name from the superclass. accept passes it to the Handler
 * overload for this type, and handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.security.PublicKey;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST with the method "publickey", without a signature.
 */
public class SshMsgUserAuthRequestPublicKey extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPublicKey.Handler> {

    /**
     * The algorithm name as received, kept apart from the key object and not checked against it.
     */
    public final String publicKeyAlgorithm;
    public final PublicKey publicKey;

    public SshMsgUserAuthRequestPublicKey(String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) {
        super(username, serviceName);
        this.publicKeyAlgorithm = publicKeyAlgorithm;
        this.publicKey = publicKey;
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
        // The key is printed with its own toString and is not quoted, unlike the string fields.
        return "SshMsgUserAuthRequestPublicKey{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", publicKeyAlgorithm=" + '\'' + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthRequestPublicKey message, Connection<Message> connection);
    }
}
