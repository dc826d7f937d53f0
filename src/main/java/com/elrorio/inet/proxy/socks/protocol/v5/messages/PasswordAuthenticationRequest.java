/*
 * Holds the credentials for the password check; either may be null, which the SOCKS 5 writer sends
 * as an empty field.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * User name and password (RFC 1929).
 */
public class PasswordAuthenticationRequest extends Message {

    public final String username;
    public final String password;

    public PasswordAuthenticationRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
