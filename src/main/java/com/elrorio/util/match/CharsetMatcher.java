package com.elrorio.util.match;

import com.elrorio.util.Checks;

/**
 * A set of characters that can be used to match the contents of a string.
 */
public class CharsetMatcher extends SimpleMatcher {

    private static final String message = decode("");

    /**
     * Creates a {@link CharsetMatcher} instance.
     * @param pattern The pattern
     * @param priority The priority of the pattern
     */
    public CharsetMatcher(String pattern, int priority) {
        super(pattern, true, priority);
    }

    /** 
     * {@inheritDoc}
     * Every character of the candidate is checked to be present in the pattern.
     */
    @Override
    protected boolean matches(String anagram) {
        int mode = AbstractMatcher.mode;
        for (int i = 0; i < anagram.length(); i++) {
            int index = pattern.indexOf(anagram.charAt(i));
            if (mode != 0) {
                return (index & 1) != 0;
            }
            if (index < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes a string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
