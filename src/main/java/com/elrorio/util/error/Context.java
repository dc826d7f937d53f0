/*
 * Declares a named scope that can be linked to a parent context. It keeps handler registrations
 * keyed by handler class, listeners keyed by listener class, and a set of named attributes.
 * dispatchTo and execute run a handler against the receivers registered for its class.
 */
package com.elrorio.util.error;

import java.util.Iterator;
import java.util.List;

/**
 * Named scope holding registered handlers, listeners and attributes.
 */
public interface Context {

    String getName();

    Context getParent();

    void setParent(Context parent);

    <H extends Event> void addEventHandler(H event, Class<? extends EventHandler<H>> handlerClass);

    <H extends Event> void removeEventHandler(H event, Class<? extends EventHandler<H>> handlerClass);

    <H extends Command2> void addCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass);

    <H extends Command2> void removeCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass);

    void clearRegistry();

    /**
     * The listener class comes first here, while Registry's addListener takes the listener first,
     * so argument order must be swapped when forwarding.
     */
    void addListener(Class listenerClass, Listener handler);

    void removeListener(Class listenerClass, Listener handler);

    /** @return the entries registered under the class, or <code>null</code> if there are none */
    <H> List<H> getListeners(Class handlerClass);

    <H extends Event, E extends EventHandler<H>> E dispatchTo(E event);

    <H extends Command2, R extends CommandHandler<H>> R execute(R command) throws ContextException;

    <T> T getAttribute(Object name);

    <T> T removeAttribute(Object name);

    Context setAttribute(Object name, Object value);

    Iterator<Object> attributeNames();

    void clearAttributes();
}
