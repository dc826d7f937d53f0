/*
 * Passes byte chunks from writer threads to a reader through a blocking queue, with a close flag
 * that ends both sides. write enqueues one chunk per call and retries 10 ms offers while the queue
 * is full. read serves bytes from the current chunk until it is used up, then takes the next one.
 * Once closed, writers fail and the reader drains what is queued, then sees -1.
 */
package com.elrorio.util.io;

import com.elrorio.util.Time;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingPipe {

    /**
     * Every blocking step waits at most this long, so a close is noticed within one interval.
     */
    private static final Time pollTimeout = Time.millis(10L);
    private final BlockingQueue<QueueChunk> queue;
    /**
     * Volatile so a close from one thread is seen by threads looping in read, write or
     * awaitDrained.
     */
    private volatile boolean closed;
    /**
     * Chunk being read from; advance replaces it only once it has no data left.
     */
    private QueueChunk current;

    public BlockingPipe(int capacity) {
        this.queue = new LinkedBlockingQueue<>(capacity);
    }

    public BlockingPipe() {
        // Integer.MAX_VALUE makes the queue effectively unbounded, so write does not wait for
        // space.
        this(Integer.MAX_VALUE);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        advance();
        // advance returns without data only when the pipe is closed and the queue is empty, so
        // this reports end of stream.
        if (!hasCurrentData()) {
            if (closed) {
                return -1;
            }
        }
        return current.read(b, off, len);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        boolean added = false;
        while (!closed && !added) {
            try {
                added = queue.offer(new QueueChunk(b, off, len), pollTimeout.value, pollTimeout.unit);
            } catch (InterruptedException ignored) {
                // retry until added or closed
            }
        }
        // Reached without adding only when the pipe was closed first; the chunk is dropped.
        if (!added) {
            throw new IOException(("".intern()));
        }
    }

    public void close() {
        closed = true;
    }

    // waits for a chunk with data; gives up once the pipe is closed and emptied
    private void advance() {
        if (closed && queue.isEmpty()) {
            return;
        }
        while (!hasCurrentData()) {
            if (closed && queue.isEmpty()) {
                return;
            }
            try {
                current = queue.poll(pollTimeout.value, pollTimeout.unit);
            } catch (InterruptedException ignored) {
                // retry until data arrives or the pipe is closed
            }
        }
    }

    private boolean hasCurrentData() {
        if (current == null) {
            return false;
        }
        return !current.isExhausted();
    }

    /**
     * Sleeps in 10 ms steps until every queued chunk has been taken or the pipe closes; a chunk
     * still held in current may not have been read yet.
     */
    final void awaitDrained() {
        while (!closed && !queue.isEmpty()) {
            pollTimeout.sleepSafe();
        }
    }
}
