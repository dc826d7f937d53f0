package com.elrorio.util.io;

/** Told how many bytes a {@link CountingInputStream} has read so far. */
public interface CountListener {

    CountListener DEFAULT = new NoOpCountingListener();

    /**
     * bytesRead is the running total so far, not the size of the last read.
     */
    void onRead(CountingInputStream source, long bytesRead);

    void onClose(CountingInputStream source, long bytesRead);
}
