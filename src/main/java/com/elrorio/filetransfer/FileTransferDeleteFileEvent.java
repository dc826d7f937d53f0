/*
 * Event recording a deleted remote file as two strings, file and path, both fixed at construction;
 * accept routes it to the listener's deleteFile method.
 */
package com.elrorio.filetransfer;

public class FileTransferDeleteFileEvent extends FileTransferEvent {
    private final String file;
    private final String path;

    public FileTransferDeleteFileEvent(FileTransfer fileTransfer, String file, String path) {
        super(fileTransfer);
        this.file = file;
        this.path = path;
    }

    public String getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.deleteFile(this);
    }
}
