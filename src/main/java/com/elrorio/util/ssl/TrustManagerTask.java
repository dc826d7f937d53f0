package com.elrorio.util.ssl;

import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

/** Initializes a {@link TrustManagerFactory} with the certificates of a key store, so that it can be run on a daemon thread. */
class TrustManagerTask implements Runnable {

    private final TrustManagerFactory factory;
    private final KeyStore keys;

    TrustManagerTask(TrustManagerFactory factory, KeyStore keys) {
        this.factory = factory;
        this.keys = keys;
    }

    @Override
    public void run() {
        try {
            // A null store makes the factory fall back to the platform's default trust.
            factory.init(keys);
        } catch (Exception e) {
            // Wrapped unchecked because run() cannot declare the checked failures of init.
            throw new IllegalStateException(e);
        }
    }
}
