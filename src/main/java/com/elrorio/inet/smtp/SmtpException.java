package com.elrorio.inet.smtp;

/**
 * Thrown when an SMTP command fails or the server cannot be reached.
 */
public class SmtpException extends Exception {

    public SmtpException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays visible.
     */
    public SmtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
