package com.elrorio.inet.imap;

/**
 * Thrown when an IMAP command fails or the server cannot be reached.
 */
public class ImapException extends Exception {

    public static int flowState;

    public ImapException(String message) {
        super(message);
    }

    public ImapException(String message, Throwable cause) {
        // The cause keeps the underlying failure, such as an IOException, reachable.
        super(message, cause);
    }
}
