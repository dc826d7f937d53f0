/*
 * Holds a data rate as a count plus a unit, and compares, hashes and tests equality on the rate
 * converted to bits per second, so the same rate written in different units counts as one value.
 * The factory methods only pick the unit; the constructor passes the unit to Checks.checkNotNull
 * before storing it.
 */
package com.elrorio.util;

/**
 * Represents unit of data amount transmitted in a fixed time unit.
 */
public class BitRate implements Comparable<BitRate> {

    public final long value;
    public final BitRateUnit unit;

    /**
     * Text placed around value and unit by toString.
     */
    private static final String[] TO_STRING_PARTS = {decode(""), decode("")};

    public static BitRate ofBits(long value) {
        return new BitRate(value, BitRateUnit.BIT_PER_SECOND);
    }

    public static BitRate ofKilobits(long value) {
        return new BitRate(value, BitRateUnit.KBIT_PER_SECOND);
    }

    public static BitRate ofMegabits(long value) {
        return new BitRate(value, BitRateUnit.MBIT_PER_SECOND);
    }

    public static BitRate ofGigabits(long value) {
        return new BitRate(value, BitRateUnit.GBIT_PER_SECOND);
    }

    public BitRate(long value, BitRateUnit unit) {
        this.value = value;
        Checks.checkNotNull(unit);
        this.unit = unit;
    }

    /**
     * Multiplies the count by the unit's factor; compareTo, equals and hashCode all rely on this
     * one result.
     */
    public long bitsPerSecond() {
        return value * unit.factor;
    }

    @Override
    public int compareTo(BitRate that) {
        // Compares the two rates directly rather than subtracting them, so the result is always
        // -1, 0 or 1.
        long thisBps = bitsPerSecond();
        long thatBps = that.bitsPerSecond();

        int result;

        if (thisBps < thatBps) {
            result = -1;
        } else {
            result = thisBps == thatBps ? 0 : 1;
        }

        return result;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The exact-class check keeps subclasses unequal; a rate in one unit equals a rate in
        // another whenever bitsPerSecond matches.
        return compareTo((BitRate) o) == 0;
    }

    @Override
    public int hashCode() {
        long bitsPerSecond = bitsPerSecond();
        // XOR folds the high 32 bits into the low ones, so rates that are equal under equals share
        // a hash.
        return (int) (bitsPerSecond ^ (bitsPerSecond >>> 32));
    }

    @Override
    public String toString() {
        return TO_STRING_PARTS[0] + value + TO_STRING_PARTS[1] + unit + '}';
    }

    // string constants are stored XOR-masked and unmasked at class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
