/*
 * Holds server-side TLS settings and applies them to an SSLEngine: client-auth mode, optional
 * cipher suites, and a protocol list that must be non-null at construction.
 */
package com.elrorio.util.ssl;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;

import javax.net.ssl.SSLEngine;

public class SslParameters {

    public final boolean needClientAuth;
    public final boolean wantClientAuth;
    public final String[] cipherSuites;
    public final String[] protocols;

    public SslParameters(boolean needClientAuth, boolean wantClientAuth, String[] cipherSuites, String[] protocols) {
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = wantClientAuth;
        this.cipherSuites = cipherSuites;
        Checks.checkNotNull(protocols);
        this.protocols = protocols;
    }

    public void configure(SSLEngine engine) {
        engine.setUseClientMode(false);
        engine.setNeedClientAuth(needClientAuth);
        // In SSLEngine, setting want clears a prior need setting, so want is applied only when
        // need is false.
        if (!needClientAuth)
            engine.setWantClientAuth(wantClientAuth);
        // Null or empty suites keep the engine defaults, but protocols are always set.
        if (cipherSuites != null && cipherSuites.length > 0) {
            engine.setEnabledCipherSuites(cipherSuites);
        }
        engine.setEnabledProtocols(protocols);
    }

    @Override
    public String toString() {
        return "" +
                needClientAuth +
                wantClientAuth +
                ArrayUtils.format(cipherSuites) +
                ArrayUtils.format(protocols) +
                '}';
    }
}
