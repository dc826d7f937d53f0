package com.elrorio.inet.ftp;

/**
 * Fired while a file is transferred, after each block.
 */
public class FtpProgressEvent extends FtpEvent {

    private final String filename;
    private final String absolutePath;
    private final String localFilePath;
    private final int mode;
    private final long bytes;
    private final long readBytes;
    private final long totalBytes;

    /**
     * @param filename      the remote file name
     * @param absolutePath  the remote directory
     * @param localFilePath the local file, if any
     * @param mode          0 for an upload, 1 for a download
     * @param bytes         the bytes transferred so far
     * @param readBytes     the bytes of the last block
     * @param totalBytes    the size of the file, -1 if unknown
     */
    public FtpProgressEvent(Object source, String filename, String absolutePath, String localFilePath, int mode,
            long bytes, long readBytes, long totalBytes) {
        // Nothing ties the counts together. Example: a 10000-byte download in 4096-byte blocks
        // fires bytes 4096, 8192 and 10000 with readBytes 4096, 4096 and 1808. totalBytes is
        // 10000, or -1 when unknown, so check it before dividing.
        super(source);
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

    /**
     * 0 means an upload and 1 a download.
     */
    public int getMode() {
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
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.progress(this);
        }
    }
}
