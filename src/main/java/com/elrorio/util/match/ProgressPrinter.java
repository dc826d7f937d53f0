/*
 * Prints a fixed prefix to a stream over and over from a background thread, pausing about one
 * millisecond between prints, until stop is called or the thread is interrupted. Each call to
 * start makes a new thread running run, while stop only sets a volatile flag, so the loop ends
 * after its current print and pause. run raises its own thread to maximum priority while printing,
 * and it restores the saved priority and clears the thread reference on both normal and
 * exceptional exit.
 */
package com.elrorio.util.match;

import com.elrorio.util.Checks;

import java.io.PrintStream;

/**
 * Outputs progress indicator to a {@link PrintStream} in a separate thread.
 */
public class ProgressPrinter implements Runnable {

    private static final String EMPTY_TAG = "";

    private static final String threadName = decode("");

    private final PrintStream out;
    private final String prefix;

    private Thread thread;
    private int savedPriority;
    /**
     * Written by the caller's thread and read by the printing thread; volatile makes the write
     * visible to the loop.
     */
    private volatile boolean stopRequested;

    /**
     * Creates an instance of a {@link ProgressPrinter} with a tag.
     * @param out The {@link PrintStream} to print to
     * @param tag The tag
     */
    public ProgressPrinter(PrintStream out, String tag) {
        Checks.checkNotNull(out);
        this.out = out;
        // StringBuilder.append turns a null tag into the text "null" rather than failing.
        this.prefix = new StringBuilder().append("").append(tag).toString();
    }

    /**
     * Starts sending progress indicators.
     */
    public void start() {
        thread = new Thread(this, threadName);
        // The flag is cleared before starting, so a printer that was stopped can be started again
        // on a fresh Thread.
        stopRequested = false;
        thread.start();
    }

    /**
     * Stops sending progress indicators.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * This method is called when this thread is started.
     */
    @Override
    public void run() {
        int mode = AbstractMatcher.mode;
        raisePriority();
        while (!stopRequested) {
            try {
                printPrefix();
                pause();
            } catch (Throwable th) {
                restorePriority();
                clearThread();
                // The error is rethrown after cleanup, so it still ends the thread.
                throw th;
            }
            if (mode != 0) {
                return;
            }
        }
        restorePriority();
        clearThread();
    }

    private void raisePriority() {
        // Runs on the printing thread itself, so only that thread's priority is saved and changed.
        savedPriority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    private void restorePriority() {
        Thread.currentThread().setPriority(savedPriority);
    }

    private void printPrefix() {
        out.print(prefix);
    }

    private void pause() {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            // Restores the interrupt status and ends the loop at its next check.
            Thread.currentThread().interrupt();
            stopRequested = true;
        }
    }

    private void clearThread() {
        thread = null;
    }

    /**
     * Decodes a string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
