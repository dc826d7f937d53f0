package com.elrorio.util.security;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Daemon thread running the work of a {@link CallableThread}: stores the result or the error, then counts the latch down.
 */
final class DaemonCallableThread extends Thread {

    DaemonCallableThread(String name, Callable task, AtomicReference resultReference, AtomicReference errorReference, CountDownLatch latch) {
        // The callable thread is used only as the Runnable that this thread runs.
        super(new CallableThread(name, task, resultReference, errorReference, latch), name);
        // A daemon, so an unfinished task does not keep the VM alive.
        setDaemon(true);
    }
}
