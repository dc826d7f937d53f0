package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Result of the user name and password check, as its code.
 */
public class PasswordAuthenticationResponse extends Message {

    public final int statusCode;

    /**
     * Raw status byte; compare with PasswordAuthenticationStatus.SUCCESS.code.
     */
    public PasswordAuthenticationResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
