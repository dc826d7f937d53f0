/*
 * Static guards that turn a failed condition into an unchecked exception: NullPointerException for
 * null, IllegalArgumentException for bad arguments, IllegalStateException for bad state,
 * IndexOutOfBoundsException for array slices. Every numeric check goes through checkArgument.
 */
package com.elrorio.util;

/**
 * Argument and state checks shared by the whole library: each check throws when its condition fails.
 */
public final class Checks {

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null not permitted");
        }
    }

    public static void checkNotEmpty(String value) {
        // Null fails with NullPointerException before emptiness is tested; a blank string such as
        // a single space passes.
        checkNotNull(value);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("empty string not permitted");
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkFalse(boolean condition, String message) {
        checkArgument(!condition, message);
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkAtLeast(long value, long minimum, String message) {
        checkArgument(value >= minimum, message);
    }

    public static void checkGreater(long value, long bound, String message) {
        checkArgument(value > bound, message);
    }

    public static void checkAtMost(long value, long maximum, String message) {
        checkArgument(value <= maximum, message);
    }

    /**
     * Both bounds are inclusive: a range of 1 to 3 accepts both 1 and 3.
     */
    public static void checkRange(long value, long minimum, long maximum, String message) {
        checkArgument(minimum <= value && value <= maximum, message);
    }

    public static void checkBounds(byte[] array, int offset, int length) {
        checkNotNull(array);
        // Compares offset with array.length - length instead of adding offset and length, so large
        // values cannot overflow. Offset 2, length 3 and size 4 fail because 2 > 1.
        if (offset < 0 || length < 0 || offset > array.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + array.length);
        }
    }

    private Checks() {
    }
}
