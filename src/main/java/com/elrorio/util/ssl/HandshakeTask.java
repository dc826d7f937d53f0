/*
 * Runs SSLContext.init with the given key managers, trust managers and random source as a
 * Runnable, so another thread can do the initialization.
 */
package com.elrorio.util.ssl;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** Initializes an {@link SSLContext}, so that it can be run on a daemon thread. */
class HandshakeTask implements Runnable {

    private final SSLContext context;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    private final SecureRandom random;

    HandshakeTask(SSLContext context, KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
        this.context = context;
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
        this.random = random;
    }

    @Override
    public void run() {
        try {
            context.init(keyManagers, trustManagers, random);
        } catch (Exception e) {
            // Runnable.run cannot declare checked exceptions, so init's failure is kept as the
            // cause of an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
