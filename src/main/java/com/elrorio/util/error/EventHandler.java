package com.elrorio.util.error;

/**
 * Dispatched by {@link Context#dispatchTo} to each {@link Event} registered for its class.
 */
public interface EventHandler<H extends Event> {

    /**
     * Called for each Event registered under this handler's class, with the dispatching Context.
     */
    void handle(H event, Context context) throws Exception;
}
