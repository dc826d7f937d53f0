/*
 * Reaches a FIPS switch on a class loaded by name through reflection, and runs tasks on daemon
 * worker threads while the caller waits on a latch. enableFipsInternal calls a static boolean
 * setter with true, and isFipsAvailable reads a static no-argument query. Both methods swallow any
 * reflective failure.
 */
package com.elrorio.util.security;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class DaemonRunner {

    private static final String[] strings = {"", "", "", ""};

    static void enableFipsInternal() {
        try {
            Class<?> c = Class.forName(strings[1]);
            final Method m = c.getMethod(strings[3], boolean.class);

            // If the method is static, the receiver argument is ignored; otherwise the call fails
            // and the exception is swallowed.
            m.invoke(c, true);
        } catch (Exception e) {
            //eat exceptions
        }
    }

    public static boolean isFipsAvailable() {
        boolean fipsEnabled = false;

        // Any failure, such as the class being absent or the result not being a Boolean, leaves
        // the answer false.
        try {
            Class<?> c = Class.forName(strings[1]);
            Object result = c.getMethod(strings[2]).invoke(c);

            fipsEnabled = (Boolean) result;
        } catch (Exception e) {
            //eat exceptions
        }

        return fipsEnabled;

    }

    public static <R extends Runnable> R runOnDaemonThread(R runnable) {
        CountDownLatch latch = new CountDownLatch(1);
        Thread worker = new DaemonRunnableThread(strings[0], runnable, latch);
        worker.setDaemon(true);

        worker.start();

        try {
            latch.await();
        } catch (Exception e) {
            //eat exceptions
        }

        return runnable;
    }

    public static <R, C extends Callable<R>> R callOnDaemonThread(C callable) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<R> resultReference = new AtomicReference<R>();
        AtomicReference<Exception> errorReference = new AtomicReference<Exception>();

        Thread worker = new DaemonCallableThread(strings[0], callable, resultReference, errorReference, latch);

        worker.setDaemon(true);
        worker.start();

        try {
            latch.await();
        } catch (Exception e) {
            //eat exceptions
        }
        // A result is returned only when the worker stored no exception. If the wait was
        // interrupted first, the result may still be null.
        Exception e = errorReference.get();

        if (e != null)
            throw e;

        return resultReference.get();
    }

    private DaemonRunner() {
        /* this prevents accidental instantiation */
    }

}
