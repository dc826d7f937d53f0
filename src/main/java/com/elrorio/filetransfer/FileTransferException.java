package com.elrorio.filetransfer;

/**
 * Thrown when a <code>FileTransfer</code> operation fails; wraps the protocol's own exception.
 */
public class FileTransferException extends Exception {

    public FileTransferException(String message) {
        super(message);
    }

    public FileTransferException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A FileTransferException is returned as is, so it never gets wrapped twice; any other
     * exception becomes the cause and keeps its message, null included.
     */
    public static FileTransferException wrap(Exception e) {
        return e instanceof FileTransferException ? (FileTransferException) e : new FileTransferException(e.getMessage(), e);
    }
}
