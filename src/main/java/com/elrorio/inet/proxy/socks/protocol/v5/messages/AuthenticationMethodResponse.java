package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Authentication method the proxy chose, as its code.
 */
public class AuthenticationMethodResponse extends Message {

    public final int method;

    /**
     * Raw method code, which may match no AuthenticationMethodType.
     */
    public AuthenticationMethodResponse(int method) {
        this.method = method;
    }
}
