package com.elrorio.zip;

/**
 * Thrown when an archive cannot be written or read.
 */
public class ArchiveException extends Exception {

    /** Control flag read by the archive classes; normally false. */
    public static boolean controlFlag;

    public ArchiveException(String message) {
        super(message);
    }

    /**
     * Keeps the cause; the message becomes the cause's toString().
     */
    public ArchiveException(Throwable cause) {
        super(cause);
    }
}
