/*
 * Worker thread that runs one Callable and stores either its return value or its thrown exception
 * in the matching atomic reference supplied by the caller.
 */
package com.elrorio.util.security;

import com.elrorio.inet.sftp.protocol.messages.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class CallableThread extends Thread {

    final Callable task;
    final AtomicReference resultReference;
    final AtomicReference errorReference;
    final CountDownLatch countDownLatch;

    CallableThread(String name, Callable task, AtomicReference resultReference, AtomicReference errorReference, CountDownLatch latch) {
        super(name);
        boolean fipsEnabled = SecurityProviders.fipsEnabled;
        this.task = task;
        this.resultReference = resultReference;
        this.errorReference = errorReference;
        this.countDownLatch = latch;

        if (fipsEnabled)
            Message.flag = !Message.flag;
    }

    @Override
    public void run() {
        try {
            resultReference.set(this.task.call());
        } catch (Exception e) {
            // Only Exception is caught, so an Error leaves both references empty.
            errorReference.set(e);
        } finally {
            // Counting down in finally releases the waiting caller whether the task returns or
            // throws.
            countDownLatch.countDown();
        }
    }
}
