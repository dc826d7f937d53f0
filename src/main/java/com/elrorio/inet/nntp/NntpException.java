package com.elrorio.inet.nntp;

/**
 * Thrown when an NNTP server cannot be reached or refuses a command.
 */
public class NntpException extends Exception {

    public static boolean controlFlag;

    public NntpException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as an I/O error, as cause.
     */
    public NntpException(String message, Throwable cause) {
        super(message, cause);
    }
}
