package com.elrorio.util.match;

import com.elrorio.util.Checks;
import com.elrorio.util.ListCursor;

/**
 * A {@link Matcher} that also takes the candidate following the matched one.
 */
public class SuffixMatcher extends AbstractMatcher {

    private static final String message = decode("");

    private String suffix;

    /**
     * Creates an instance of a {@link SuffixMatcher} with an empty suffix.
     * @param pattern The pattern
     * @param required Specifies whether the pattern is required; in other words, an
     * IllegalArgumentException is thrown if no match is found
     * @param priority The priority of the pattern while being processed
     */
    public SuffixMatcher(String pattern, boolean required, int priority) {
        this(pattern, "", required, priority);
    }

    /**
     * Creates an instance of a {@link SuffixMatcher} with a suffix.
     * @param pattern The pattern
     * @param suffix The suffix
     * @param required Specifies whether the pattern is required; in other words, an
     * IllegalArgumentException is thrown if no match is found
     * @param priority The priority of the pattern while being processed
     */
    public SuffixMatcher(String pattern, String suffix, boolean required, int priority) {
        super(pattern, required, priority);
        Checks.checkNotNull(suffix);
        this.suffix = suffix;
    }

    /**
     * Returns the suffix.
     * @return The suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected String describe() {
        return new StringBuilder().append(pattern).append(" ").append("").append(suffix).append("").toString();
    }

    /**
     * Marks the matched candidate and the one following it as used and returns the text
     * of the following one.
     * @param candidate The candidate string
     * @param anagrams The collection of strings
     */
    @Override
    protected String select(Candidate candidate, ListCursor anagrams) {
        super.select(candidate, anagrams);
        candidate = (Candidate) anagrams.next();
        Checks.checkFalse(candidate.used, message);
        candidate.used = true;
        return candidate.text;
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
                    key = 114;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
