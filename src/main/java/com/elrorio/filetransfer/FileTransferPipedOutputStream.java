/*
 * Lets a caller write a remote file as an OutputStream: written bytes flow through a pipe to
 * another thread, where run uploads them by calling resumeUpload with the pipe's reading end. The
 * stream must be handed to a thread or executor before much is written, since writes block once
 * the pipe buffer is full. close ends the data, waits until run finishes and rethrows the upload's
 * failure.
 */
package com.elrorio.filetransfer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * A remote file written as a stream: run on an executor, it uploads what is written to this stream through a
 * pipe. <code>close</code> waits for the upload to end and throws its failure.
 */
public class FileTransferPipedOutputStream extends PipedOutputStream implements Runnable {

    private final FileTransfer transfer;
    private final String remoteFilename;
    private final long restartPosition;
    private final long size;
    private final PipedInputStream source;
    /**
     * Counted down once, when run finishes; close waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Exception failure;

    protected FileTransferPipedOutputStream(FileTransfer transfer, String remoteFilename, long restartPosition, long size)
            throws IOException {
        this.transfer = transfer;
        this.remoteFilename = remoteFilename;
        this.restartPosition = restartPosition;
        this.size = size;
        // Connecting both ends here lets writes made before run starts fill the pipe buffer
        // instead of failing as unconnected.
        this.source = new PipedInputStream(this);
    }

    public static FileTransferPipedOutputStream streamFor(FileTransfer transfer, String remoteFilename, long restartPosition,
                                                          long size) throws IOException {
        return new FileTransferPipedOutputStream(transfer, remoteFilename, restartPosition, size);
    }

    @Override
    public void run() {
        try {
            // Passes size as the second argument and restartPosition as the last.
            transfer.resumeUpload(source, size, remoteFilename, restartPosition);
        } catch (Exception e) {
            failure = e;
        } finally {
            // Closing the reading end once the upload ends makes a writer still blocked on a full
            // pipe fail instead of waiting forever.
            try {
                source.close();
            } catch (IOException ignored) {
            }
            // In finally, so close is released even when resumeUpload throws.
            done.countDown();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the writing end first marks end of data so the upload can finish; waiting on the
        // latch before this would deadlock.
        super.close();
        try {
            done.await();
        } catch (InterruptedException e) {
            // close may only throw IOException, so the interruption is reported as
            // InterruptedIOException.
            throw new InterruptedIOException();
        }
        // The upload's failure surfaces here, with its message and as the cause.
        if (failure != null) throw new IOException(failure.getMessage(), failure);
    }
}
