/*
 * Checks that cancel ends a long await at once, and that cancelling a countdown that has already
 * finished leaves no interrupt flag on the thread that waited.
 */
package com.elrorio.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CountdownTest {

    @Test
    void cancelEndsTheWaitAndInterruptsNoThreadAfterIt() throws Exception {
        Countdown countdown = new Countdown(60000);
        Thread canceller = new Thread(() -> {
            // Cancels after 100 ms, long before the 60000 ms countdown would end, and the await
            // must return within 10 s.
            Countdown.sleepFor(100);
            countdown.cancel();
        });
        canceller.start();
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), countdown::await);
        canceller.join();

        Countdown expired = new Countdown(0);
        expired.await();
        expired.cancel();
        // Thread.interrupted also clears the flag, so a stray interrupt cannot reach later tests.
        assertFalse(Thread.interrupted(), "the thread that waited before is interrupted");
    }
}
