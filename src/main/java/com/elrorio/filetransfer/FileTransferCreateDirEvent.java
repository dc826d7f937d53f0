/*
 * Event recording a created remote directory as two strings, directory and path, both fixed at
 * construction; accept routes it to the listener's createDir method.
 */
package com.elrorio.filetransfer;

public class FileTransferCreateDirEvent extends FileTransferEvent {
    private final String directory;
    private final String path;

    public FileTransferCreateDirEvent(FileTransfer fileTransfer, String directory, String path) {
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
        listener.createDir(this);
    }
}
