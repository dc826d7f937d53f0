package com.elrorio.inet.bsd;

/** An error during an rexec session. */
public class BsdException extends Exception {

    /**
     * Carries only a message; no cause can be attached.
     */
    public BsdException(String message) {
        super(message);
    }
}
