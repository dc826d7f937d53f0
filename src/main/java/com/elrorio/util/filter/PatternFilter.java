/*
 * Applies a compiled regular expression to names as a PathFilter. A name is accepted only if the
 * whole name matches, and toString shows the pattern.
 */
package com.elrorio.util.filter;

import java.util.regex.Pattern;

public class PatternFilter implements PathFilter {

    private final Pattern pattern;

    private static final String TO_STRING_PREFIX;

    // XOR-decodes the text constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TO_STRING_PREFIX = new String(chars).intern();
    }

    public PatternFilter(Pattern pattern) {
        // No null check here; a null pattern makes accepts throw NullPointerException.
        this.pattern = pattern;
    }

    @Override
    public boolean accepts(String name) {
        // matches() needs the entire name to fit the pattern: with pattern "a.*", "abc" is
        // accepted, but with pattern "b", "abc" is rejected even though it contains b.
        return pattern.matcher(name).matches();
    }

    @Override
    public String toString() {
        return TO_STRING_PREFIX + pattern + '}';
    }
}
