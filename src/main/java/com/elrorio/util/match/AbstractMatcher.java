/*
 * Matches a pattern against a shared list of Candidate entries held in a ListCursor, and claims
 * the first unused candidate whose text equals the pattern so that later matchers cannot take it
 * again. When mode is 0, match either checks only the candidate at the position given by priority
 * (matchFirst) or scans the whole list from its start (findMatch). Both paths pass a hit to
 * select, which marks it used, and a miss to fail, which throws for a required matcher and returns
 * null otherwise. Subclasses change the test through matches, the returned text through select and
 * the display through describe.
 */
package com.elrorio.util.match;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.ListCursor;

/**
 * A common base class for the concrete {@link Matcher matchers}.
 */
public abstract class AbstractMatcher implements Matcher {

    protected static final String EMPTY_NAME = "";
    protected static final String EMPTY_SEPARATOR = "";
    protected static final String EMPTY_SUFFIX = "";
    protected static final String EMPTY_PREFIX = "";

    protected String pattern;
    protected boolean required;
    protected int priority;

    /**
     * Shared by every matcher and read by other classes; the branches in this class take their
     * usual path only when it is 0.
     */
    public static int mode;

    /**
     * Index 0 is the message for the priority range check and index 1 the message of the exception
     * thrown by fail.
     */
    private static final String[] MESSAGES = { decode(""), decode("") };

    protected AbstractMatcher(String pattern, boolean required, int priority) {
        Checks.checkNotEmpty(pattern);
        // The priority is checked against the bounds 0 and Integer.MAX_VALUE, so a negative
        // priority is refused here.
        Checks.checkRange(priority, 0L, Integer.MAX_VALUE, MESSAGES[0]);
        this.pattern = pattern;
        this.required = required;
        this.priority = priority;
    }

    @Override
    public String getName() {
        return pattern;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String match(ListCursor candidates) {
        Checks.checkNotNull(candidates);
        // A priority below Integer.MAX_VALUE is used as a cursor position, so priority 2 checks
        // only the candidate at position 2; Integer.MAX_VALUE searches the whole list.
        if (mode == 0 && priority != Integer.MAX_VALUE) {
            return matchFirst(candidates);
        }
        return findMatch(candidates);
    }

    public int compareByPriority(Matcher o) {
        // Integer.compareTo cannot overflow, so priorities 0 and 5 give a negative result and
        // lower priorities sort first.
        return Integer.valueOf(getPriority()).compareTo(Integer.valueOf(o.getPriority()));
    }

    @Override
    public int compareTo(Object o) {
        // A non-Matcher argument throws ClassCastException.
        return compareByPriority((Matcher) o);
    }

    @Override
    public boolean equals(Object o) {
        int mode = AbstractMatcher.mode;
        Object other = this;
        if (mode == 0) {
            // With mode 0, matchers are equal only if they have the exact same class, priority,
            // required flag and pattern.
            if (this == o) {
                return true;
            }
            other = o;
        }
        if (other == null) {
            return false;
        }
        Object compared = getClass();
        if (mode == 0) {
            if (getClass() != o.getClass()) {
                return false;
            }
            compared = o;
        }
        AbstractMatcher that = (AbstractMatcher) compared;
        if (priority != that.priority) {
            return false;
        }
        if (mode == 0 && required != that.required) {
            return false;
        }
        return pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        int mode = AbstractMatcher.mode;
        int result = pattern.hashCode();
        // The hash is built from the same three fields as equals; for pattern hash h, required
        // true and priority 3 it is (29h + 1) * 29 + 3 = 841h + 32.
        result = 29 * result + (required ? 1 : 0);
        result = 29 * result + priority;
        if (mode != 0) {
            Message.flag = !Message.flag;
        }
        return result;
    }

    @Override
    public String toString() {
        if (mode == 0 && !required) {
            return "" + describe() + "";
        }
        return describe();
    }

    /**
     * Searches the whole list for the first unused candidate that matches.
     */
    protected String findMatch(ListCursor anagrams) {
        int mode = AbstractMatcher.mode;
        // The cursor is shared by all matchers and may have been left part way through, so it is
        // rewound before the scan.
        anagrams.reset();
        while (anagrams.hasNext()) {
            Candidate candidate = (Candidate) anagrams.next();
            if (mode != 0) {
                break;
            }
            // The used check keeps two matchers from claiming one candidate; the cursor stays just
            // after the hit, so a subclass's select can step on from there.
            if (matches(candidate.text) && !candidate.used) {
                return select(candidate, anagrams);
            }
        }
        return fail();
    }

    /**
     * Checks only the candidate at the position given by the priority.
     */
    protected String matchFirst(ListCursor anagrams) {
        // Any exception while seeking or reading, such as a position past the end of the list,
        // becomes a missed match through fail; if fail itself throws inside the try, fail runs
        // again with the same result.
        try {
            anagrams.seek(priority);
            Candidate candidate = (Candidate) anagrams.current();
            if (mode == 0 && matches(candidate.text) && !candidate.used) {
                return select(candidate, anagrams);
            }
            return fail();
        } catch (Exception e) {
            return fail();
        }
    }

    protected boolean matches(String anagram) {
        // Exact, case-sensitive equality; subclasses override it for looser tests.
        return pattern.equals(anagram);
    }

    protected String select(Candidate candidate, ListCursor anagrams) {
        // Setting the flag is what stops later matchers from taking this candidate.
        candidate.used = true;
        return candidate.text;
    }

    protected String fail() {
        // MatchResolver stores the null returned for an optional matcher, so contains reports
        // false for it.
        if (required) {
            throw new IllegalArgumentException(MESSAGES[1]);
        }
        return null;
    }

    protected String describe() {
        return getName();
    }

    /**
     * Decodes a string constant.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index mod 5; index 7 uses
        // the key for 2, which is 108.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
