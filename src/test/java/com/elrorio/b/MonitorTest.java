package com.elrorio.b;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The monitors print one line per scan and one per change they notice. Their texts come from emptied
 * string tables, so the test counts lines. The interval is long: each interrupt wakes one more scan.
 */
class MonitorTest {

    private static final long HOUR = 3_600_000L;

    @TempDir
    File tmp;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;

    @BeforeEach
    void capture() {
        oldOut = System.out;
        oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        // Error output is thrown away, so only the monitors' standard output lines are counted.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    private int lines() {
        int n = 0;
        // Counts newline bytes; a line without a final newline is not counted.
        for (byte b : out.toByteArray()) {
            if (b == '\n') {
                n++;
            }
        }
        return n;
    }

    /** Waits until the monitor printed the expected lines and sleeps (or ended), then checks the count. */
    private void await(Thread monitor, int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            Thread.State state = monitor.getState();
            // Also waits for the monitor to sleep again, so the next interrupt starts a new scan
            // instead of landing in the middle of one.
            if (lines() >= expected && (state == Thread.State.TIMED_WAITING || state == Thread.State.TERMINATED)) {
                break;
            }
            Thread.sleep(5);
        }
        // Fails on too many lines as well as on too few after five seconds.
        assertEquals(expected, lines());
    }

    @Test
    void directoryMonitorNoticesAddedChangedAndRemovedFiles() throws Exception {
        DirectoryWatcher watcher = new DirectoryWatcher(new File[] {tmp}, HOUR);
        watcher.start();
        Thread monitor = watcher.monitor;
        await(monitor, 1);                       // first scan: nothing known yet
        assertTrue(watcher.running);

        File file = new File(tmp, "a.txt");
        Files.write(file.toPath(), new byte[] {1});
        monitor.interrupt();
        await(monitor, 3);                       // scan + added

        monitor.interrupt();
        await(monitor, 4);                       // scan, nothing new

        // Moving the time back 10 s changes it whatever the clock's resolution.
        assertTrue(file.setLastModified(file.lastModified() - 10_000));
        monitor.interrupt();
        await(monitor, 6);                       // scan + changed

        // A new subdirectory must not show up as an added file.
        assertTrue(new File(tmp, "sub").mkdir());
        assertTrue(file.delete());
        monitor.interrupt();
        await(monitor, 8);                       // scan + removed; a directory is no file
    }

    @Test
    void fileMonitorNoticesChangeAndRemovalThenEnds() throws Exception {
        File file = new File(tmp, "a.txt");
        Files.write(file.toPath(), new byte[] {1});
        FileWatcher watcher = new FileWatcher(file, HOUR);
        watcher.start();
        Thread monitor = watcher.monitor;
        await(monitor, 1);
        assertTrue(watcher.running);

        monitor.interrupt();
        await(monitor, 2);                       // check, unchanged

        assertTrue(file.setLastModified(file.lastModified() - 10_000));
        monitor.interrupt();
        await(monitor, 4);                       // check + changed

        assertTrue(file.delete());
        monitor.interrupt();
        // The monitor ends after reporting the removal, so wait for it to terminate first.
        monitor.join(5000);
        await(monitor, 6);                       // check + removed, then it ends
        assertFalse(watcher.running);
    }
}
