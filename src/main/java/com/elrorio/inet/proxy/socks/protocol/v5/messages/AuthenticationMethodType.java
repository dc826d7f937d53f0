/*
 * Method codes sent in the greeting and returned in the proxy's choice.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Authentication methods of SOCKS 5.
 */
public enum AuthenticationMethodType {

    NONE(0),
    PASSWORD(2);

    public final int code;

    AuthenticationMethodType(int code) {
        this.code = code;
    }
}
