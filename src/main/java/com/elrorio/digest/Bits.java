/*
 * Bit helper; rotateLeft shifts an int left and wraps the high bits into the low end.
 */
package com.elrorio.digest;

public final class Bits {

    public static int rotateLeft(int value, int distance) {
        return (value << distance) | (value >>> (32 - distance));
    }

    private Bits() {
    }
}
