/*
 * Null-tolerant emptiness tests, a literal-delimiter split whose tokens can be trimmed, and
 * removeEmpty, which drops null and empty entries but keeps blank ones.
 */
package com.elrorio.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Splits a string at each occurrence of a literal delimiter; empty tokens are kept.
     * An empty delimiter splits at white space.
     */
    public static String[] split(String value, String delimiter, boolean trim) {
        List<String> tokens = new ArrayList<String>();
        if (delimiter.isEmpty()) {
            // Each single white-space character is a separator, and limit -1 keeps trailing empty
            // tokens, so "a  b " yields a, empty, b, empty.
            for (String token : value.split("\\s", -1)) {
                tokens.add(trim ? token.trim() : token);
            }
            return tokens.toArray(new String[0]);
        }
        int start = 0;
        int index;
        while ((index = value.indexOf(delimiter, start)) >= 0) {
            String token = value.substring(start, index);
            tokens.add(trim ? token.trim() : token);
            // Searching resumes after the whole delimiter, so matches never overlap; "a,,b" split
            // on "," gives a, empty, b.
            start = index + delimiter.length();
        }
        // The rest after the last delimiter is always added, so a trailing delimiter gives a final
        // empty token and a string with no delimiter comes back whole.
        String token = value.substring(start);
        tokens.add(trim ? token.trim() : token);
        return tokens.toArray(new String[0]);
    }

    public static String[] removeEmpty(String[] values) {
        List<String> tokens = new ArrayList<String>();
        for (String value : values) {
            if (isNotEmpty(value)) {
                tokens.add(value);
            }
        }
        return tokens.toArray(new String[0]);
    }

    private StringUtils() {
    }
}
