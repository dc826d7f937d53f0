package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Told when the tasks of a <code>TelnetScript</code> start, end, time out or fail.
 */
public interface TelnetScriptListener extends EventListener {

    void taskStart(TelnetTaskStartEvent event);

    void taskEnd(TelnetTaskEndEvent event);

    void taskTimeout(TelnetTaskTimeoutEvent event);

    /**
     * Called when a task cannot send its command; the task is already complete.
     */
    void taskFailed(TelnetTaskFailedEvent event);
}
