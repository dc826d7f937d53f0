package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: how many lines of a listing it has read so far.
 */
public class NntpProgressEvent extends EventObject {

    /**
     * Lines read so far in the current listing, not a percentage.
     */
    private final int count;

    public NntpProgressEvent(Object source, int count) {
        super(source);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
