package com.elrorio.util.network;

/**
 * <p>Thrown when a network resource cannot be had.</p>
 */
public class NetworkException extends Exception {

    /**
     * Takes a message only; no cause is passed.
     */
    public NetworkException(String message) {
        super(message);
    }
}
