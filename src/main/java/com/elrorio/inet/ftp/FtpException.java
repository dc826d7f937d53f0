package com.elrorio.inet.ftp;

/**
 * Signals a failed FTP operation: a refused command, a lost connection or a local I/O error.
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public FtpException(Throwable cause) {
        super(cause);
    }
}
