package com.elrorio.filetransfer;

import java.util.EventObject;

/**
 * An event of a <code>FileTransfer</code>; each kind hands itself to its method of a
 * <code>FileTransferListener</code>.
 */
public abstract class FileTransferEvent extends EventObject {

    /**
     * The source is always the FileTransfer; EventObject rejects null with
     * IllegalArgumentException.
     */
    protected FileTransferEvent(FileTransfer fileTransfer) {
        super(fileTransfer);
    }

    /**
     * Each kind calls its own listener method, so dispatch needs no instanceof chain.
     */
    public abstract void accept(FileTransferListener listener);
}
