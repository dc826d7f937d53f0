package com.elrorio.filetransfer;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A remote file read as a stream: run on an executor, it downloads the file into a pipe whose other end this
 * stream reads. A failed download is thrown from the read that meets the end of the data.
 */
public class FileTransferPipedInputStream extends PipedInputStream implements Runnable {

    private final FileTransfer transfer;
    private final String remoteFilename;
    private final long restartPosition;
    private final PipedOutputStream sink;
    private volatile Exception failure;

    /**
     * Nothing is downloaded until run() executes, and that must be on a thread other than the
     * reader: the pipe's buffer is bounded, so one thread doing both would block.
     */
    protected FileTransferPipedInputStream(FileTransfer transfer, String remoteFilename, long restartPosition) throws IOException {
        this.transfer = transfer;
        this.remoteFilename = remoteFilename;
        this.restartPosition = restartPosition;
        // Connected here, so run() writes straight into this stream's buffer.
        this.sink = new PipedOutputStream(this);
    }

    public static FileTransferPipedInputStream streamFor(FileTransfer transfer, String remoteFilename, long restartPosition)
            throws IOException {
        return new FileTransferPipedInputStream(transfer, remoteFilename, restartPosition);
    }

    @Override
    public void run() {
        try {
            transfer.resumeDownload(sink, remoteFilename, restartPosition);
        } catch (Exception e) {
            // Kept for the reader rather than thrown, since run() cannot throw checked exceptions
            // and the reader is on another thread.
            failure = e;
        } finally {
            try {
                // Closing marks the end of data, so the reader gets -1 or the failure instead of
                // blocking. failure is set before this, so a reader that sees the end also sees
                // it.
                sink.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // Bytes received before a failure are still delivered; the failure surfaces only once they
        // have been read.
        if (b < 0) checkFailure();
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0) checkFailure();
        return n;
    }

    private void checkFailure() throws IOException {
        if (failure != null) throw new IOException(failure.getMessage(), failure);
    }
}
