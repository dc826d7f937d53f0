/*
 * Divides by 1024 until the value is below 1024 or the unit reaches EB, so 1536 gives 1.5 KB.
 * Plain byte counts stay exact, and Locale.ROOT keeps the decimal point.
 */
package com.elrorio.util;

import java.util.Locale;

/**
 * Formats byte counts for people: {@code 512 B}, {@code 1.5 KB}, {@code 2.0 GB}.
 */
public final class SizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    public static String format(long size) {
        double value = size;
        int unit = 0;
        // Math.abs lets negative sizes scale the same way.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    private SizeFormatter() {
    }
}
