package com.elrorio.util.io;

/** A copy of the bytes of one write to a {@link BlockingPipe}, read out piece by piece. */
final class QueueChunk {

    private final byte[] data;
    private int position;

    QueueChunk(byte[] b, int off, int len) {
        // Copied so the writer may reuse its array once the write returns.
        this.data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
    }

    int read(byte[] b, int off, int len) {
        // Returns 0, not -1, once exhausted; check isExhausted to tell the end.
        int count = Math.min(len, data.length - position);
        System.arraycopy(data, position, b, off, count);
        position += count;
        return count;
    }

    boolean isExhausted() {
        return position >= data.length;
    }
}
