/*
 * Tracks a deadline fixed from Clock at construction and lets one thread block until it passes or
 * until another thread calls cancel. isExpired and getRemaining both compare the current Clock
 * reading with that deadline, and await waits on this object's monitor, which cancel signals.
 */
package com.elrorio.util;

public class Countdown {

    private final long duration;
    private final long deadline;

    private volatile boolean cancelled;
    private Thread waiter;

    private static final String message;

    static {
        char[] chars = "".toCharArray();
        char[] key = { 'H', 'G', '{', 24, 'k' };
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        message = new String(chars).intern();
    }

    static public void sleepFor(final long duration) {
        new Countdown(duration).await();
    }

    public Countdown(final long duration) {
        Checks.checkAtLeast(duration, 0L, Countdown.message);
        this.duration = duration;
        this.deadline = Clock.now() + this.duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getRemaining() {
        return deadline - Clock.now();
    }

    public boolean isExpired() {
        return Clock.now() > deadline;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (waiter != null) {
            // wakes await() if it waits; nothing else is interrupted
            notifyAll();
        }
    }

    public synchronized void await() {
        // Recording the waiter lets cancel skip notifying when no thread has ever called await.
        waiter = Thread.currentThread();
        while (!isExpired()) {
            if (cancelled) {
                break;
            }
            long remaining = getRemaining();
            try {
                // Passing zero to wait would block until notified, so when remaining is 0 it waits
                // 1 instead; this happens when the clock equals the deadline but isExpired, which
                // needs strictly greater, is still false.
                wait(remaining > 0L ? remaining : 1L);
            } catch (InterruptedException ignored) {
                // do nothing
            }
        }
    }
}
