package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * A task of a <code>TelnetScript</code> has sent its command.
 */
public class TelnetTaskStartEvent extends EventObject {

    private final TelnetTask task;

    /**
     * Fired under the script lock just before the command is written.
     */
    public TelnetTaskStartEvent(TelnetScript source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    public TelnetTask getTask() {
        return task;
    }
}
