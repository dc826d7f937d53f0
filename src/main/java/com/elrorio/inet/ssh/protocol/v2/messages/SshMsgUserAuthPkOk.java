/*
 * Immutable value for the reply saying a public key would be accepted for authentication. It
 * carries the algorithm name and the key, and accept dispatches it to the Handler with the
 * connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.security.PublicKey;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_PK_OK.
 */
public class SshMsgUserAuthPkOk extends Message<SshMsgUserAuthPkOk.Handler> {

    /**
     * Kept apart from publicKey because one key type can go with several algorithm names, such as
     * RSA keys with rsa-sha2-256 or rsa-sha2-512.
     */
    public final String publicKeyAlgorithm;
    public final PublicKey publicKey;

    public SshMsgUserAuthPkOk(String publicKeyAlgorithm, PublicKey publicKey) {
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
        return "SshMsgUserAuthPkOk{" +
                "publicKeyAlgorithm=" + '\'' + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthPkOk message, Connection<Message> connection);
    }
}
