package com.elrorio.inet.mime;

/**
 * Signals a malformed MIME message, header or attribute, or one that cannot be encoded.
 */
public class MimeException extends Exception {

    public MimeException(String message) {
        super(message);
    }

    /**
     * MimeMessage uses this to wrap I/O, charset and decoding failures.
     */
    public MimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
