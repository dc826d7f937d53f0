package com.elrorio.util.dispatch;

/**
 * Finds the handler registered for a {@link MessageType} and {@link Request}.
 */
public interface HandlerResolver {

    /**
     * The handler comes back typed as its MessageType; a missing one is reported by
     * NoHandlerException.
     */
    MessageType resolve(MessageType type, Request request) throws NoHandlerException;
}
