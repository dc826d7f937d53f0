package com.elrorio.util.dispatch;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class DispatchTest {

    static class Type implements MessageType {
    }

    static class Get implements Request {
    }

    static class Put implements Request {
    }

    @Test
    void registryResolvesTheHandlerOfTypeAndRequestClass() throws Exception {
        // The handlers are plain Type instances, so assertSame shows that resolve returns the very
        // object registered in the HandlerEntry.
        Type read = new Type(), write = new Type(), getHandler = new Type(), putHandler = new Type();
        HandlerRegistry registry = new HandlerRegistry(new HandlerEntry(read, Get.class, getHandler),
                new HandlerEntry(write, Put.class, putHandler));
        assertSame(getHandler, registry.resolve(read, new Get()));
        assertSame(putHandler, registry.resolve(write, new Put()));
        Put put = new Put();
        // The type read is registered only with Get, so a Put under read has no entry, and the
        // exception carries both the type and the request.
        NoHandlerException missing = assertThrows(NoHandlerException.class, () -> registry.resolve(read, put));
        assertSame(read, missing.type);
        assertSame(put, missing.request);
    }

    @Test
    void queueHandsOutAddedRequestsFirstInFirstOutThenCreatesNew() throws Exception {
        Get created = new Get();
        RequestQueue queue = new RequestQueue() {
            @Override
            protected Request createNext() {
                return created;
            }
        };
        Get first = new Get();
        Put second = new Put();
        queue.add(first);
        queue.add(second);
        // Added requests come out in insertion order; once they are used up, next falls back to
        // createNext.
        assertSame(first, queue.next());
        assertSame(second, queue.next());
        assertSame(created, queue.next());
    }

    @Test
    void failuresOfCreatingARequestAreWrapped() {
        IOException cause = new IOException("gone");
        RequestQueue queue = new RequestQueue() {
            @Override
            protected Request createNext() throws Exception {
                throw cause;
            }
        };
        // A checked exception from createNext reaches the caller as a DispatchException whose
        // cause is the original exception.
        DispatchException ex = assertThrows(DispatchException.class, queue::next);
        assertSame(cause, ex.getCause());
    }
}
