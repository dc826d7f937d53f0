package com.elrorio.util.ssl;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/** Initializes a {@link KeyManagerFactory} with the keys of a key store, so that it can be run on a daemon thread. */
class KeyManagerTask implements Runnable {

    private final KeyManagerFactory factory;
    private final KeyStore keys;

    KeyManagerTask(KeyManagerFactory factory, KeyStore keys) {
        this.factory = factory;
        this.keys = keys;
    }

    @Override
    public void run() {
        try {
            factory.init(keys, new char[]{});
        } catch (Exception e) {
            // Wrapped unchecked because run() cannot declare the checked failures of init.
            throw new IllegalStateException(e);
        }
    }
}
