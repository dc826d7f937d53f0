package com.elrorio.zip;

import java.util.EventObject;

/**
 * Reports the progress of a compression: the bytes written so far out of the total.
 */
public class CompressionEvent extends EventObject {

    /**
     * Doubles, so processed / total needs no cast; 512 of 2048 gives 0.25.
     */
    private final double processed;
    private final double total;
    private final ProgressEventMode mode;

    public CompressionEvent(Object source, double processed, double total, ProgressEventMode mode) {
        super(source);
        this.processed = processed;
        this.total = total;
        this.mode = mode;
    }

    public double getProcessed() {
        return processed;
    }

    public double getTotal() {
        return total;
    }

    public ProgressEventMode getMode() {
        return mode;
    }
}
