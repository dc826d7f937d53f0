package com.elrorio.inet.ssh.protocol.v2.connection;

/**
 * Flow-control window of one side of a channel (RFC 4254 section 5.2): the bytes that may still be sent.
 */
public class Window {

    private final long initialSize;
    private long size;

    public Window(long initialSize) {
        this.initialSize = initialSize;
        this.size = initialSize;
    }

    public synchronized long size() {
        return size;
    }

    /**
     * @return bytes that would bring the window back to its initial size
     */
    public synchronized long space() {
        // Never negative: with initialSize 100, a size of 40 gives 60, and a size of 130 gives 0.
        return Math.max(0L, initialSize - size);
    }

    public synchronized void decrease(long bytes) {
        // Clamped at zero, so taking more bytes than remain leaves the window at 0.
        size = Math.max(0L, size - bytes);
    }

    public synchronized void increase(long bytes) {
        // Capped at 0xFFFFFFFF, the largest uint32, so repeated increases cannot go past it.
        size = Math.min(0xFFFFFFFFL, size + bytes);
    }

    @Override
    public synchronized String toString() {
        return "Window{size=" + size + ", initialSize=" + initialSize + '}';
    }
}
