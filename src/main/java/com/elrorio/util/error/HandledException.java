package com.elrorio.util.error;

/**
 * Rethrows an error that was handed to an {@link AbstractErrorHandler}.
 */
public class HandledException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Use this form to add a message; the other takes its message from the cause.
     */
    public HandledException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandledException(Throwable cause) {
        super(cause);
    }
}
