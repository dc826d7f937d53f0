/*
 * Event describing a download: remote filename and path, local path, size, time, and whether it
 * was interrupted. accept routes it to the listener's download method.
 */
package com.elrorio.filetransfer;

public class FileTransferDownloadEvent extends FileTransferEvent {
    private final String filename;
    private final String path;
    private final String localPath;
    private final long size;
    private final long time;
    private final boolean interrupted;

    /**
     * The three Strings come in the order filename, path, localPath, and the two longs as size
     * then time; swapped arguments of the same type still compile, so keep the order when
     * constructing.
     */
    public FileTransferDownloadEvent(FileTransfer fileTransfer, String filename, String path, String localPath, long size, long time, boolean interrupted) {
        super(fileTransfer);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
        this.interrupted = interrupted;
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

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.download(this);
    }
}
