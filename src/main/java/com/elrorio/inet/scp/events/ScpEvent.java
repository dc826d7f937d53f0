package com.elrorio.inet.scp.events;

import java.util.EventObject;

/**
 * An event of an SCP client, handed to its listeners.
 */
public abstract class ScpEvent extends EventObject {

    protected ScpEvent(Object source) {
        super(source);
    }

    /**
     * Each subclass calls the one listener method that matches its own type.
     */
    public abstract void accept(ScpEventListener listener);
}
