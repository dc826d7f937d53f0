/*
 * Reads System.currentTimeMillis; elapsedSince subtracts an earlier reading, so wall-clock
 * adjustments shift the result.
 */
package com.elrorio.util;

/**
 * Wall-clock readings in milliseconds.
 */
public final class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedSince(long timestamp) {
        return now() - timestamp;
    }

    private Clock() {
    }
}
