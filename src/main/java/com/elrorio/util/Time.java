package com.elrorio.util;

import java.util.concurrent.TimeUnit;

/**
 * An immutable duration.
 */
public final class Time {

    private final long millis;

    private Time(long millis) {
        this.millis = millis;
    }

    public static Time millis(long millis) {
        return new Time(millis);
    }

    public static Time days(long days) {
        return new Time(TimeUnit.DAYS.toMillis(days));
    }

    public long toMillis() {
        return millis;
    }

    /**
     * Sleeps for this duration; an interrupt ends the sleep early and stays set on the thread.
     */
    public void sleepSafe() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return millis + "ms";
    }
}
