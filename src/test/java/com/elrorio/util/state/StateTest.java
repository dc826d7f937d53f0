/*
 * Checks AbstractLifecycle through Service, whose hooks write to a log, so the order of calls can
 * be read back afterwards. start puts its argument in target and runs actualStart, and stop runs
 * actualStop once. dispose stops a running service, releases resources once and blocks further
 * starts.
 */
package com.elrorio.util.state;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class StateTest {

    static class Service extends AbstractLifecycle<String> {
        final StringBuilder log = new StringBuilder();
        /**
         * fail makes actualStart throw a checked exception, to test how start reports it.
         */
        boolean fail;

        @Override
        protected void actualStart() throws Exception {
            if (fail) {
                throw new IOException("no");
            }
            log.append("start ").append(target).append(';');
        }

        @Override
        protected void actualStop() {
            log.append("stop;");
        }

        @Override
        protected void releaseResources() {
            log.append("release;");
        }
    }

    @Test
    void lifecycleStartsStopsAndDisposesOnce() throws Exception {
        Service service = new Service();
        service.start("a");
        assertTrue(service.isStarted());
        // A second start while the service is running is refused.
        assertThrows(LifecycleException.class, () -> service.start("b"));
        service.stop();
        // Stopping a service that is already stopped adds nothing to the log.
        service.stop();
        assertFalse(service.isStarted());
        service.start("c");
        // dispose stops the running service before releasing it, and a second dispose adds
        // nothing, so the log ends with one stop; and one release;.
        service.dispose();
        service.dispose();
        assertFalse(service.isStarted());
        // After dispose the lifecycle cannot start again.
        assertThrows(LifecycleException.class, () -> service.start("d"));
        assertEquals("start a;stop;start c;stop;release;", service.log.toString());
    }

    @Test
    void failedStartIsWrappedAndLeavesTheLifecycleStopped() {
        Service service = new Service();
        service.fail = true;
        // The IOException from actualStart arrives as the cause of a LifecycleException, and the
        // service is not marked started.
        LifecycleException ex = assertThrows(LifecycleException.class, () -> service.start("a"));
        assertTrue(ex.getCause() instanceof IOException);
        assertFalse(service.isStarted());
    }
}
