/*
 * Formats each log record as its message text followed by a line separator taken from a system
 * property, with no time, level or stack trace.
 */
package com.elrorio.util.log;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LineSeparatorFormatter
    extends Formatter {

    /**
     * Read once for each formatter when it is created; the static property name is already set,
     * because class initialization finishes before any instance field initializer runs.
     */
    private final String lineSeparator = System.getProperty(LineSeparatorFormatter.strings);
    private static final String strings;

    static {
        strings = decode("");
    }

    // Restores the obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String format(LogRecord record) {
        // formatMessage applies localization and parameter substitution; if the property was
        // unset, string concatenation appends "null".
        return formatMessage(record) + lineSeparator;
    }


}
