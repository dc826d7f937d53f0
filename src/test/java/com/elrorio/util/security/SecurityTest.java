/*
 * Checks that BlockingRunner and DaemonRunner give control back to the caller only after the work
 * is done. The work runs on a daemon thread other than the caller's, results come back to the
 * caller, and an exception thrown by the work reaches the caller as the same object.
 */
package com.elrorio.util.security;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class SecurityTest {

    /**
     * Sleeps 50 ms before recording its thread, so a runner that returned before the work finished
     * would leave ranOn null; an interrupt also leaves it null.
     */
    static class Probe implements Runnable {
        final AtomicReference<Thread> ranOn = new AtomicReference<Thread>();

        @Override
        public void run() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            ranOn.set(Thread.currentThread());
        }
    }

    @Test
    void runnersWaitForTheWorkOnADaemonThread() throws Exception {
        Probe blocking = BlockingRunner.runBlocking(new Probe());
        Probe daemon = DaemonRunner.runOnDaemonThread(new Probe());
        for (Probe probe : new Probe[]{blocking, daemon}) {
            assertNotNull(probe.ranOn.get());
            assertNotSame(Thread.currentThread(), probe.ranOn.get());
            assertTrue(probe.ranOn.get().isDaemon());
        }
        // The callable reports whether it runs on a daemon thread, and the explicit type arguments
        // bind the result type and the callable type.
        Callable<Boolean> onDaemon = () -> Thread.currentThread().isDaemon();
        assertTrue(BlockingRunner.<Boolean, Callable<Boolean>>callBlocking(onDaemon));
        assertTrue(DaemonRunner.<Boolean, Callable<Boolean>>callOnDaemonThread(onDaemon));
    }

    @Test
    void callersGetTheErrorOfTheWork() {
        IOException cause = new IOException("x");
        Callable<String> failing = () -> {
            throw cause;
        };
        // assertSame shows that the IOException is passed on unwrapped.
        assertSame(cause, assertThrows(IOException.class, () -> BlockingRunner.callBlocking(failing)));
        assertSame(cause, assertThrows(IOException.class, () -> DaemonRunner.callOnDaemonThread(failing)));
    }
}
