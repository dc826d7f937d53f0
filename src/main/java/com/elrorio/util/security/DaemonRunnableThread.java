package com.elrorio.util.security;

import java.util.concurrent.CountDownLatch;

/**
 * {@link RunnableThread} that does not keep the VM alive.
 */
final class DaemonRunnableThread extends RunnableThread {

    DaemonRunnableThread(String name, Runnable task, CountDownLatch latch) {
        super(name, task, latch);
        // Must happen before start(), because setDaemon throws on a running thread.
        setDaemon(true);
    }
}
