package com.elrorio.zip;

import java.util.EventObject;

/**
 * Reports the progress of an extraction: the bytes just written.
 */
public class DecompressionEvent extends EventObject {

    /**
     * The bytes of this step, not a running total.
     */
    private final int bytes;
    private final ProgressEventMode mode;

    public DecompressionEvent(Object source, int bytes, ProgressEventMode mode) {
        super(source);
        this.bytes = bytes;
        this.mode = mode;
    }

    public int getBytes() {
        return bytes;
    }

    public ProgressEventMode getMode() {
        return mode;
    }
}
