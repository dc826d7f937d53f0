package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * A character has been written to the cell at a row and column of the screen (both from 1).
 */
public class CellEvent implements TerminalEvent {

    private final int row;
    private final int column;

    public CellEvent(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Routes to onCellEvent, so listeners need no instanceof tests.
     */
    public void accept(TerminalListener listener) {
        listener.onCellEvent(this);
    }
}
