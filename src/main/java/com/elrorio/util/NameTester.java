package com.elrorio.util;

import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.WildcardPatternResolver;

/**
 * Tests names against a wildcard pattern ({@code *} any run of characters, {@code ?} one character).
 */
public class NameTester {

    private final String pattern;
    private final PathFilter filter;

    public NameTester(String pattern) {
        this.pattern = pattern;
        // The pattern is resolved once here, and test only runs the resulting filter.
        this.filter = new WildcardPatternResolver().resolve(pattern);
    }

    public boolean test(String name) {
        return filter.accepts(name);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
