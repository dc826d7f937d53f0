/*
 * Holds one piece of text with a used flag that a matcher sets when it claims the text, so each
 * candidate is taken at most once while a resolve runs.
 */
package com.elrorio.util.match;

import com.elrorio.util.Checks;

/**
 * A string that could be used while processing with {@link AbstractMatcher matchers}.
 */
public class Candidate {

    public final String text;
    /**
     * Starts false and is set only by a matcher's select; nothing here resets it.
     */
    public boolean used;

    private static final String[] MESSAGES = { decode(""), decode("") };

    public Candidate(String text) {
        Checks.checkNotNull(text);
        this.text = text;
        used = false;
    }

    @Override
    public String toString() {
        // Combines the two message parts with the text and the flag.
        return MESSAGES[0] + text + '\'' + MESSAGES[1] + used + '}';
    }

    /**
     * Decodes a string constant.
     */
    private static String decode(String encoded) {
        // Uses the same position-mod-5 XOR scheme as the matchers, with its own keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
