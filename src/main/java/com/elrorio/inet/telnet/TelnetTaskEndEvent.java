package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * A task of a <code>TelnetScript</code> has read its end prompt.
 */
public class TelnetTaskEndEvent extends EventObject {

    private final TelnetTask task;

    /**
     * Fired once the task is complete, before the next task starts.
     */
    public TelnetTaskEndEvent(TelnetScript source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    public TelnetTask getTask() {
        return task;
    }
}
