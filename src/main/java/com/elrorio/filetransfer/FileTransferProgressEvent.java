/*
 * Event reporting how far a transfer has got: remote filename and absolute path, local file path,
 * a mode value and three byte counts. accept routes it to the listener's progress method.
 */
package com.elrorio.filetransfer;

public class FileTransferProgressEvent extends FileTransferEvent {
    private final String filename;
    private final String absolutePath;
    private final String localFilePath;
    /**
     * Held as long here, while FileTransferErrorEvent holds its mode as an int.
     */
    private final long mode;
    private final long bytes;
    private final long readBytes;
    private final long totalBytes;

    /**
     * The four longs come in the order mode, bytes, readBytes, totalBytes; swapping any of them
     * still compiles, so keep this order.
     */
    public FileTransferProgressEvent(FileTransfer fileTransfer, String filename, String absolutePath, String localFilePath, long mode, long bytes, long readBytes, long totalBytes) {
        super(fileTransfer);
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.localFilePath = localFilePath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
    }

    public String getFilename() {
        return filename;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public long getMode() {
        return mode;
    }

    public long getBytes() {
        return bytes;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.progress(this);
    }
}
