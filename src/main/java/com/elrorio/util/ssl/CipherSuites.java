/*
 * Holds an optional list of cipher suite names and applies it to an SSLEngine, switching the
 * engine to client mode.
 */
package com.elrorio.util.ssl;

import com.elrorio.util.ArrayUtils;

import javax.net.ssl.SSLEngine;

public class CipherSuites {

    public final String[] cipherSuites;

    public CipherSuites(String... cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public void configure(SSLEngine engine) {
        engine.setUseClientMode(true);
        // A null or empty list leaves the engine's default suites in place.
        if (cipherSuites != null && cipherSuites.length > 0) {
            engine.setEnabledCipherSuites(cipherSuites);
        }
    }

    @Override
    public String toString() {
        return ArrayUtils.format(cipherSuites) + '}';
    }
}
