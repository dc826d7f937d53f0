package com.elrorio.util.io;

/** Told how many bytes a {@link CountingOutputStream} has written so far. */
public interface OutputCountListener {

    OutputCountListener NONE = new NoOpTrackingListener();

    /**
     * Gets running totals; onEnd gets the final count when the stream ends.
     */
    void onBytes(CountingOutputStream source, long bytesWritten);

    void onEnd(CountingOutputStream source, long totalBytes);
}
