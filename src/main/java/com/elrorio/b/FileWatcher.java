package com.elrorio.b;

import java.io.File;

/**
 * Watches a file for changes and removal, checking it every interval.
 */
public class FileWatcher {

    final File file;

    final long interval;

    volatile boolean running;

    FileMonitor monitor;

    /**
     * @param file     the file to watch
     * @param interval the pause between two checks, in milliseconds
     */
    public FileWatcher(File file, long interval) {
        this.file = file;
        this.interval = interval;
    }

    /** Starts watching in a daemon thread; it ends when the file is removed or on {@link #stop()}. */
    public synchronized void start() {
        // Unlike DirectoryWatcher, a monitor whose thread has ended is replaced, so watching can
        // restart; a call before the old thread ends does nothing.
        if (monitor == null || !monitor.isAlive()) {
            monitor = new FileMonitor(this);
            monitor.setDaemon(true);
            monitor.start();
        }
    }

    /**
     * Only clears the flag; it neither interrupts nor waits for the monitor thread.
     */
    public void stop() {
        running = false;
    }
}
