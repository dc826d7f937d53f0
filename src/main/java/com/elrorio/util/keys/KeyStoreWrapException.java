package com.elrorio.util.keys;

/** A failure to create, load, read or save a key store, wrapping its cause. */
public class KeyStoreWrapException extends Exception {

    /**
     * The message is taken from the cause's toString.
     */
    public KeyStoreWrapException(Throwable cause) {
        super(cause);
    }
}
