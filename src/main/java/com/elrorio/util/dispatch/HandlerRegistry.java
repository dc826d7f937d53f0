/*
 * Builds a lookup from pairs of message type and request class to a handler, and answers resolve
 * calls against it. The constructors pass every entry to register, which folds each pair into one
 * int key through hashKey. resolve rebuilds that key from the request's runtime class and lets
 * checkHandler turn a missing handler into NoHandlerException. The map is written only during
 * construction.
 */
package com.elrorio.util.dispatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link HandlerResolver Resolver} which constructs handler lookups from combinations of {@link MessageType MessageType} and {@link Request Request} class, as specified in a set
 * of {@link HandlerEntry HandlerEntries} provided to the constructor.
 */
public class HandlerRegistry implements HandlerResolver {

    private final Map<Integer, MessageType> handlers;
    private static final String strings;

    public HandlerRegistry(Collection<HandlerEntry> entries) {
        handlers = new HashMap<Integer, MessageType>();
        register(entries);
    }

    public HandlerRegistry(HandlerEntry... entries) {
        this(Arrays.asList(entries));
    }

    @Override
    public MessageType resolve(MessageType type, Request request) throws NoHandlerException {
        Integer key = keyFor(type, request);
        MessageType output = handlers.get(key);
        checkHandler(type, request, output);
        return output;
    }

    @Override
    public String toString() {
        return strings + handlers + '}';
    }

    private void register(Collection<HandlerEntry> entries) {
        for (HandlerEntry entry : entries) {
            // When two entries produce the same key, HashMap.put keeps the later entry's handler.
            Integer key = hashKey(entry.type, entry.messageClass);
            handlers.put(key, entry.handler);
        }
    }

    private Integer keyFor(MessageType type, Request request) {
        // Uses the exact runtime class, so a handler registered for a superclass does not match a
        // subclass request; a null request fails here with NullPointerException.
        return hashKey(type, request.getClass());
    }

    private Integer hashKey(MessageType type, Class messageClass) {
        // For example, a type hash of 2 and a class hash of 5 give 31 * 2 + 5 = 67, and int
        // overflow wraps silently.
        return 31 * type.hashCode() + messageClass.hashCode();
    }

    private void checkHandler(MessageType type, Request request, MessageType output) throws NoHandlerException {
        if (output == null) {
            throw new NoHandlerException(type, request);
        }
    }

    static {
        strings = decode("");
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
