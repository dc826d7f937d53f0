package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * Event of a <code>Terminal</code>; it calls the method of the listener that is meant for it.
 */
public interface TerminalEvent {

    /**
     * Implementations call the listener method for their own type, as CellEvent calls onCellEvent.
     */
    void accept(TerminalListener listener);
}
