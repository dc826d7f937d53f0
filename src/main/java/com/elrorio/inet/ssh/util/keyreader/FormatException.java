package com.elrorio.inet.ssh.util.keyreader;

import java.io.IOException;

/**
 * Thrown when key data is not in the format a reader expects, or cannot be decrypted.
 */
public class FormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, for example a JCE error, under a message of its own.
     */
    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
