package com.elrorio.util;

import java.util.concurrent.TimeUnit;

/**
 * An immutable duration.
 */
public final class Time {

    private final long millis;
    /** The duration as an amount of {@link #unit}, e.g. for {@code BlockingQueue.poll(value, unit)}. */
    public final long value;
    public final TimeUnit unit;

    private Time(long millis) {
        this.millis = millis;
        // value always holds milliseconds, matching unit.
        this.value = millis;
        this.unit = TimeUnit.MILLISECONDS;
    }

    public static Time millis(long millis) {
        return new Time(millis);
    }

    public static Time days(long days) {
        // Time.days(1) holds 86,400,000 ms.
        return new Time(TimeUnit.DAYS.toMillis(days));
    }

    public long toMillis() {
        return millis;
    }

    public long toSeconds() {
        // Truncates: 1,999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(millis);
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
