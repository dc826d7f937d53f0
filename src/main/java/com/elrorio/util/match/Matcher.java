package com.elrorio.util.match;

import com.elrorio.util.ListCursor;

/**
 * Picks a string out of a list of {@link Candidate candidates}; matchers sort by priority.
 * @see MatchResolver
 */
public interface Matcher extends Comparable {

    /**
     * Returns the name of the matcher (its pattern).
     */
    String getName();

    /**
     * Returns <code>true</code> if a missing match is an error.
     */
    boolean isRequired();

    /**
     * Returns the priority of the matcher.
     */
    int getPriority();

    /**
     * Returns the matched string, or <code>null</code> if there is none.
     */
    String match(ListCursor candidates);
}
