/*
 * Keeps one map from a class key to the list of objects registered under it, in the order added.
 * Event handlers, command handlers and listeners all share this map, with the handler or listener
 * class as the key and the receiver as the entry. Every access is synchronized on the registry,
 * and getListeners returns a copy so callers can iterate while others register.
 */
package com.elrorio.util.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries of a {@link DefaultContext}, kept per class in the order they were added.
 */
class Registry {

    /**
     * Invariant: a key is present only while its list is non-empty, which is why getListeners can
     * answer null for none.
     */
    private final Map<Class, List<Object>> entries = new HashMap<Class, List<Object>>();

    <H extends Event> void addEventHandler(H event, Class<? extends EventHandler<H>> handlerClass) {
        add(handlerClass, event);
    }

    <H extends Event> void removeEventHandler(H event, Class<? extends EventHandler<H>> handlerClass) {
        remove(handlerClass, event);
    }

    <H extends Command2> void addCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass) {
        add(handlerClass, command);
    }

    <H extends Command2> void removeCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass) {
        remove(handlerClass, command);
    }

    void addListener(Listener handler, Class listenerClass) {
        add(listenerClass, handler);
    }

    void removeListener(Listener handler, Class listenerClass) {
        remove(listenerClass, handler);
    }

    /** @return a copy of the entries under the class, or <code>null</code> if there are none */
    synchronized <H> List<H> getListeners(Class handlerClass) {
        List<Object> list = entries.get(handlerClass);
        return list == null ? null : new ArrayList<H>((List<H>) list);
    }

    synchronized void clear() {
        entries.clear();
    }

    private synchronized void add(Class key, Object entry) {
        List<Object> list = entries.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            entries.put(key, list);
        }
        // Duplicates are kept, so adding an entry twice stores it twice and one remove takes out
        // only the first occurrence.
        list.add(entry);
    }

    private synchronized void remove(Class key, Object entry) {
        List<Object> list = entries.get(key);
        if (list != null && list.remove(entry) && list.isEmpty()) {
            entries.remove(key);
        }
    }
}
