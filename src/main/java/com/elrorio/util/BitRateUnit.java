package com.elrorio.util;

/**
 * Units of {@link BitRate}; {@link #factor} is the number of bits per second of one unit.
 */
public enum BitRateUnit {

    BIT_PER_SECOND(1L),
    /**
     * Decimal steps of 1000, not 1024: 1 KBIT_PER_SECOND is 1000 bits per second.
     */
    KBIT_PER_SECOND(1000L),
    MBIT_PER_SECOND(1000L * 1000L),
    GBIT_PER_SECOND(1000L * 1000L * 1000L);

    public final long factor;

    BitRateUnit(long factor) {
        this.factor = factor;
    }
}
