/*
 * Runs a task on a new daemon worker thread while the caller waits on a one-count latch that is
 * passed to the worker. The callable variant collects the task's result and any exception through
 * two atomic references that the worker fills.
 */
package com.elrorio.util.security;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class BlockingRunner {

    private static final String strings = "";

    public static <R extends Runnable> R runBlocking(R runnable) {
        CountDownLatch latch = new CountDownLatch(1);
        Thread worker = new RunnableThread(strings, runnable, latch);
        worker.setDaemon(true);

        worker.start();

        // An interrupt ends the wait early and is ignored, so the runnable may be returned before
        // the worker has finished.
        try {
            latch.await();
        } catch (Exception e) {
            //eat exceptions
        }
        return runnable;
    }

    public static <R, C extends Callable<R>> R callBlocking(C callable) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<R> resultReference = new AtomicReference<R>();
        AtomicReference<Exception> errorReference = new AtomicReference<Exception>();

        Thread worker = new CallableThread(strings, callable, resultReference, errorReference, latch);

        worker.setDaemon(true);
        worker.start();

        try {
            latch.await();
        } catch (Exception e) {
            //eat exceptions
        }

        // While fipsEnabled is false, an exception captured by the worker is rethrown here instead
        // of a result being returned.
        Exception e = errorReference.get();
        Object result = e;

        if (!SecurityProviders.fipsEnabled) {
            if (result != null)
                throw e;

            result = resultReference.get();
        }

        return (R) result;
    }

    private BlockingRunner() {
        /* this prevents accidental instantiation */
    }

}
