/*
 * Authenticates with a username and password in one request and one reply. The order is the same
 * as the "none" method, plus a codec entry for the server's password-change request, so that reply
 * can also be decoded and judged by assertSuccess.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;

/**
 * The "password" method (RFC 4252 section 8). A request to change the password counts as a failure.
 */
public class PasswordClientAuthentication extends AbstractClientAuthentication {

    public static PasswordClientAuthentication defaultAuthentication(String username, String password) {
        return new PasswordClientAuthentication(PasswordPublicKeyAuthenticationMessages.defaultMessages(), username, password);
    }

    private final String username;
    private final String password;

    public PasswordClientAuthentication(MessageCodec.Factory codecFactory, String username, String password) {
        super(codecFactory);
        Checks.checkNotNull(username);
        this.username = username;
        Checks.checkNotNull(password);
        this.password = password;
    }

    @Override
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        init(connection);
        // The change-request entry is added on top of the factory's entries, on the codec that
        // update returns.
        PasswordPublicKeyAuthenticationMessages.initPasswordChangeRequestEntry(codecFactory.update(connection.session().messageCodec));
        connection.write(new SshMsgUserAuthRequestPassword(username, serviceName, password));
        assertSuccess(receive(connection));
    }

    @Override
    public String toString() {
        // Leaves the password out, so the object can be logged.
        return "PasswordClientAuthentication{username='" + username + "'}";
    }
}
