/*
 * Carries the method codes offered in the greeting.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Checks;

/**
 * Greeting: the authentication methods the client offers.
 */
public class AuthenticationMethodRequest extends Message {

    public final AuthenticationMethodType[] methods;

    public AuthenticationMethodRequest(AuthenticationMethodType... methods) {
        Checks.checkNotNull(methods);
        // The array is kept as passed; its length becomes the count byte.
        this.methods = methods;
    }
}
