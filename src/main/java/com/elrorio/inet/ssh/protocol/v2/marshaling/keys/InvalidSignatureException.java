package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

/**
 * Thrown when a signature does not match the signed data and the key.
 */
public class InvalidSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries a fixed message and no cause.
     */
    public InvalidSignatureException() {
        super("Invalid signature");
    }
}
