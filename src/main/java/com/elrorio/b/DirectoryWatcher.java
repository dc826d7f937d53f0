package com.elrorio.b;

import java.io.File;

/**
 * Watches directories for files added, changed and removed, scanning them every interval.
 */
public class DirectoryWatcher {

    final File[] directories;

    final long interval;

    /**
     * Volatile so a write from one thread is seen by the monitor thread.
     */
    volatile boolean running;

    DirectoryMonitor monitor;

    /**
     * @param directories the directories to scan
     * @param interval    the pause between two scans, in milliseconds
     */
    public DirectoryWatcher(File[] directories, long interval) {
        // Cloned so later changes to the caller's array do not change what is scanned.
        this.directories = directories.clone();
        this.interval = interval;
    }

    /** Starts scanning in a daemon thread. */
    public synchronized void start() {
        // Runs the monitor at most once; a second call does nothing, even after its thread has
        // ended.
        if (monitor == null) {
            monitor = new DirectoryMonitor(this);
            monitor.setDaemon(true);
            monitor.start();
        }
    }
}
