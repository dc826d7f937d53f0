/*
 * Hands out requests in first-in, first-out order from an in-memory queue, and asks the subclass
 * for a new request through createNext when the queue yields nothing. add appends to the queue and
 * next drains it first. Any exception from polling or creation reaches the caller wrapped as a
 * DispatchException.
 */
package com.elrorio.util.dispatch;

import java.util.LinkedList;
import java.util.Queue;

/**
 * {@link RequestSource} that stores all incoming {@link Request Requests} in a first in-first out queue.
 */
public abstract class RequestQueue implements RequestSource {

    protected final Queue<Request> queue;
    private static final String[] strings;

    protected RequestQueue() {
        queue = new LinkedList<Request>();
    }

    @Override
    public Request next() throws DispatchException {
        try {
            Request request = poll();
            // poll returns null both for an empty queue and for a null request that was added, and
            // either case falls through to createNext, whose result is returned even if null.
            return request != null ? request : createNext();
        } catch (Exception ex) {
            throw DispatchException.wrap(ex);
        }
    }

    @Override
    public void add(Request request) throws DispatchException {
        require(queue.offer(request));
    }

    @Override
    public String toString() {
        return strings[1] + queue + '}';
    }

    private Request poll() {
        return queue.poll();
    }

    /**
     * Called only from next, after poll yielded null; the exceptions it throws are wrapped rather
     * than passed through.
     */
    protected abstract Request createNext() throws Exception;

    private void require(boolean requirement) throws DispatchException {
        if (!requirement) {
            throw new DispatchException(strings[0]);
        }
    }

    static {
        strings = new String[]{decode(""), decode("")};
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
