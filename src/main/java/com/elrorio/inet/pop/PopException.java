package com.elrorio.inet.pop;

/**
 * Thrown when a POP3 command fails or the server cannot be reached.
 */
public class PopException extends Exception {

    public PopException(String message) {
        // Keeps the lower-level failure as the cause, for its stack trace.
        super(message);
    }

    public PopException(String message, Throwable cause) {
        super(message, cause);
    }
}
