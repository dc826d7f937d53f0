package com.elrorio.util.match;

/**
 * A {@link Matcher} that takes the candidate equal to its pattern.
 */
public class SimpleMatcher extends AbstractMatcher {

    /**
     * Creates a {@link SimpleMatcher} instance.
     * @param pattern The pattern
     * @param required Specifies whether the pattern is required
     * @param priority The priority of the pattern
     */
    public SimpleMatcher(String pattern, boolean required, int priority) {
        // Matching and ordering come from AbstractMatcher; this class adds only the constructor.
        super(pattern, required, priority);
    }
}
