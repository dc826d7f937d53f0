package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * A task of a <code>TelnetScript</code> has waited for a prompt longer than its time limit.
 */
public class TelnetTaskTimeoutEvent extends EventObject {

    private final TelnetTask task;

    /**
     * By then the task is complete and getResponse holds all the data read while it waited.
     */
    public TelnetTaskTimeoutEvent(TelnetScript source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    public TelnetTask getTask() {
        return task;
    }
}
