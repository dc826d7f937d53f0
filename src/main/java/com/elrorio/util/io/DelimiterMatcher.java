package com.elrorio.util.io;

/** A window over the last bytes written, as long as a delimiter; the oldest byte leaves once the window is full. */
final class DelimiterMatcher {

    private final byte[] window;
    private int size;

    DelimiterMatcher(int length) {
        this.window = new byte[length];
    }

    /**
     * Precondition: the window is not full. Once hasPending is true, call takePending first, or
     * the index runs past the array.
     */
    void accept(int b) {
        window[size++] = (byte) b;
    }

    boolean matches(byte[] delimiter) {
        if (size != delimiter.length) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (window[i] != delimiter[i]) {
                return false;
            }
        }
        return true;
    }

    void reset() {
        size = 0;
    }

    boolean hasPending() {
        return size == window.length;
    }

    /**
     * Shifts the window left by one: length 3 holding a, b, c returns a and keeps b, c.
     */
    int takePending() {
        int oldest = window[0] & 0xFF;
        size--;
        System.arraycopy(window, 1, window, 0, size);
        return oldest;
    }

    boolean isEmpty() {
        return size == 0;
    }
}
