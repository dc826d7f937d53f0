/*
 * Event reporting a failed upload or download by remote filename, path, local path and an int
 * mode, all fixed at construction.
 */
package com.elrorio.filetransfer;

public class FileTransferErrorEvent extends FileTransferEvent {
    private final String filename;
    private final String path;
    private final String localPath;
    private final int mode;

    public FileTransferErrorEvent(FileTransfer fileTransfer, String filename, String path, String localPath, int mode) {
        super(fileTransfer);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void accept(FileTransferListener listener) {
        // Only listeners that also implement FileTransferErrorListener get the error; a plain
        // FileTransferListener has no error method, so accept does nothing for it.
        if (listener instanceof FileTransferErrorListener) {
            ((FileTransferErrorListener) listener).error(this);
        }
    }
}
