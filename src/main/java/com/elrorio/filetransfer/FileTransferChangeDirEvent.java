/*
 * Event naming the directory a transfer changed to; accept routes it to the listener's changeDir
 * method, so listeners need no type checks.
 */
package com.elrorio.filetransfer;

public class FileTransferChangeDirEvent extends FileTransferEvent {
    private final String directory;

    public FileTransferChangeDirEvent(FileTransfer fileTransfer, String directory) {
        super(fileTransfer);
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.changeDir(this);
    }
}
