/*
 * Holds a handler registry and an attribute map under a name, with an optional parent. dispatchTo
 * and execute look up listeners registered for the exact runtime class of the event or command,
 * then pass each one in list order to that object's handle method. Event failures are swallowed.
 * For commands, the first listener that returns true ends the loop; if none does, the command is
 * completed. Any other failure is turned into a ContextException.
 */
package com.elrorio.util.error;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link Context} holding a handler registry and attributes.
 */
public class DefaultContext implements Context {

    private final String name;
    /**
     * All add, remove and lookup calls go through this registry; clearRegistry empties it.
     */
    private final Registry registry;
    /**
     * Keys may be any object, compared by equals and hashCode as in HashMap.
     */
    private final Map<Object,Object> attributes;

    /**
     * Not final, because setParent can replace it; nothing in this class reads it when dispatching
     * or executing.
     */
    private Context parent;

    /**
     * Text placed before the name in toString, built once by the static initializer.
     */
    private static final String PREFIX;

    static {
        // Decodes the prefix string used by toString
        char[] chars = "".toCharArray();
        // Each character is XORed with a mask chosen by its position modulo five, and the
        // resulting string is interned.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        PREFIX = new String(chars).intern();
    }

    public DefaultContext(String name, Context parent) {
        this.name = name;
        this.parent = parent;
        registry = new Registry();
        attributes = new HashMap<Object, Object>();
    }

    public DefaultContext(String name) {
        this(name,null);
    }

    public DefaultContext() {
        // Builds a root context with an empty name and no parent.
        this("", null);
    }

    /**
     * @return Name of the context
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return Parental context of this context, or <code>null</code> if there is no such.
     */
    @Override
    public Context getParent() {
        return parent;
    }

    @Override
    public void setParent(Context parent) {
        this.parent = parent;
    }

    @Override
    public <H extends Event> void addEventHandler(H event, Class<? extends EventHandler<H>> handlerClass) {
        registry.addEventHandler(event, handlerClass);
    }

    @Override
    public <H extends Event> void removeEventHandler(H event, Class<? extends EventHandler<H>> handlerClass) {
        registry.removeEventHandler(event,handlerClass);
    }

    @Override
    public <H extends Command2> void addCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass) {
        registry.addCommandHandler(command, handlerClass);
    }

    @Override
    public <H extends Command2> void removeCommandHandler(H command, Class<? extends CommandHandler<H>> handlerClass) {
        registry.removeCommandHandler(command,handlerClass);
    }

    @Override
    public void clearRegistry() {
        registry.clear();
    }

    @Override
    public void addListener(Class listenerClass, Listener handler) {
        // The arguments are passed to the registry in the reverse of this method's order.
        registry.addListener(handler, listenerClass);
    }

    @Override
    public void removeListener(Class listenerClass, Listener handler) {
        registry.removeListener(handler, listenerClass);
    }

    @Override
    public <H> List<H> getListeners(Class handlerClass) {
        return registry.getListeners(handlerClass);
    }

    @Override
    public <H extends Event, E extends EventHandler<H>> E dispatchTo(E event) {
        try {
            // Lookup is by the event's exact runtime class; a listener registered under a
            // superclass is not found through this key.
            List listeners = getListeners(event.getClass());
            // A null list means nothing is registered, so the event is returned untouched.
            if (listeners == null) { return event; }
            // The size is read once before the loop, so the list is expected not to change while
            // it is walked.
            for (int i = 0, listenersSize = listeners.size(); i < listenersSize; i++) {
                if (HandledErrorBase.IS_DEBUG) return event;
                // The event object drives each call: it gets the listener and this context and
                // decides how to apply one to the other.
                event.handle((H) listeners.get(i), this);
            }
        } catch (Throwable cause) {
            // failures of event handlers are ignored
        }
        // Returns the same event instance, so a caller can read any results the listeners left on
        // it.
        return event;
    }

    @Override
    public <H extends Command2, R extends CommandHandler<H>> R execute(R command) throws ContextException {
        try {
            // Keyed by the command's runtime class, the same way dispatchTo looks up listeners.
            List listeners = getListeners(command.getClass());
            if (HandledErrorBase.IS_DEBUG) return command;
            // A command with no registered listeners is still completed before it is returned.
            if (listeners == null) { command.complete(); return command; }
            for (int i = 0, listenersSize = listeners.size(); i < listenersSize; i++) {
                if (HandledErrorBase.IS_DEBUG) return command;
                // A true result means this listener took the command, so the loop stops and later
                // listeners never see it; complete is not called on this path.
                if (HandledErrorBase.IS_DEBUG || command.handle((H) listeners.get(i), this)) {
                    return command;
                }
            }
            // Reached only when no listener returned true.
            command.complete();
        } catch (ContextException cause) {
            // Kept as is so the handler it already names is not replaced by this command.
            throw cause;
        } catch (Throwable cause) {
            // Every other failure, including one thrown by complete, is reported against this
            // command.
            throw new ContextException(command, cause);
        }
        return command;
    }

    @Override
    public <T> T getAttribute(Object name) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller, not
        // here.
        return (T)attributes.get(name);
    }

    @Override
    public <T> T removeAttribute(Object name) {
        return (T)attributes.remove(name);
    }

    /**
     * Returns this so calls can be chained; putting a name that is already present replaces its
     * value.
     */
    @Override
    public DefaultContext setAttribute(Object name, Object value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    public Iterator<Object> attributeNames() {
        // The iterator walks the live key set, so changing attributes during iteration makes
        // HashMap's iterator throw ConcurrentModificationException.
        return attributes.keySet().iterator();
    }

    @Override
    public void clearAttributes() {
        attributes.clear();
    }

    @Override
    public String toString() {
        // Table prefix, then the name, then a closing quote and brace.
        return PREFIX + name + '\'' +
            '}';
    }
}
