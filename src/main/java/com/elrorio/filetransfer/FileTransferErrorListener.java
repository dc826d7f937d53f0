package com.elrorio.filetransfer;

/**
 * A <code>FileTransferListener</code> that is also told when an upload or a download fails.
 */
public interface FileTransferErrorListener extends FileTransferListener {

    /**
     * Reached only through FileTransferErrorEvent.accept, which checks for this interface first.
     */
    void error(FileTransferErrorEvent event);
}
