package com.elrorio.filetransfer;

/**
 * An operation that runs against a <code>FileTransfer</code> and keeps its result.
 */
public interface FileTransferOperation {

    /**
     * Returns the operation itself, so its kept result can be read straight from the call.
     */
    FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException;
}
