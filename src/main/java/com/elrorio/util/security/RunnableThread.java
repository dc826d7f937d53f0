/*
 * Thread that runs a task and then counts a shared latch down, so a thread awaiting the latch
 * learns the task ended.
 */
package com.elrorio.util.security;

import java.util.concurrent.CountDownLatch;

class RunnableThread extends Thread {

    final Runnable task;
    final CountDownLatch countDownLatch;

    RunnableThread(String name, Runnable task, CountDownLatch latch) {
        super(name);
        this.task = task;
        this.countDownLatch = latch;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            // Inside finally, so a task that throws still releases the waiter.
            countDownLatch.countDown();
        }
    }
}
