/*
 * Event recording a deleted remote directory as two strings, directory and path, both fixed at
 * construction; accept routes it to the listener's deleteDir method.
 */
package com.elrorio.filetransfer;

public class FileTransferDeleteDirEvent extends FileTransferEvent {
    private final String directory;
    private final String path;

    public FileTransferDeleteDirEvent(FileTransfer fileTransfer, String directory, String path) {
        super(fileTransfer);
        this.directory = directory;
        this.path = path;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.deleteDir(this);
    }
}
