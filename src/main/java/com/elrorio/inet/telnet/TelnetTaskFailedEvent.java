/*
 * Carries a task whose command could not be written, with the exception raised; TelnetTask marks
 * itself complete before firing it, so the tasks after it do not start.
 */
package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * A task of a <code>TelnetScript</code> could not send its command.
 */
public class TelnetTaskFailedEvent extends EventObject {

    private final TelnetTask task;
    /**
     * From TelnetTask, the IOException of the failed write.
     */
    private final Exception exception;

    public TelnetTaskFailedEvent(TelnetScript source, TelnetTask task, Exception exception) {
        super(source);
        this.task = task;
        this.exception = exception;
    }

    public TelnetTask getTask() {
        return task;
    }

    public Exception getException() {
        return exception;
    }
}
