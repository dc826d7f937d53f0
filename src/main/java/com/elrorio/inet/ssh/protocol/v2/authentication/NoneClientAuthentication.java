/*
 * Authenticates with the "none" method: after init it prepares the session's codec, sends one
 * request naming the user and the service, and passes the next received message to assertSuccess
 * as the verdict.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;

/**
 * The "none" method (RFC 4252 section 5.2): accepted only where the server asks no credentials.
 */
public class NoneClientAuthentication extends AbstractClientAuthentication {

    public static NoneClientAuthentication defaultAuthentication(String username) {
        return new NoneClientAuthentication(PasswordPublicKeyAuthenticationMessages.defaultMessages(), username);
    }

    private final String username;

    public NoneClientAuthentication(MessageCodec.Factory codecFactory, String username) {
        super(codecFactory);
        Checks.checkNotNull(username);
        this.username = username;
    }

    @Override
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        init(connection);
        // This runs before the request is written, so the server's reply can be decoded when it
        // arrives.
        codecFactory.update(connection.session().messageCodec);
        connection.write(new SshMsgUserAuthRequestNone(username, serviceName));
        assertSuccess(receive(connection));
    }
}
