package com.elrorio.util.filter;

import java.io.File;

/**
 * Builds a {@link PathFilter} from a file name wildcard pattern ({@code *} any run of characters,
 * {@code ?} one character).
 */
public class PathFilterBuilder {

    /**
     * Case sensitive unless defaults() is called.
     */
    private boolean caseSensitive = true;

    /** Matches names the way the platform's file system compares them: case-insensitive on Windows. */
    public PathFilterBuilder defaults() {
        // Any separator other than '/' turns case sensitivity off.
        caseSensitive = File.separatorChar == '/';
        return this;
    }

    public PathFilter build(String pattern) {
        return new WildcardPatternResolver(caseSensitive).resolve(pattern);
    }
}
