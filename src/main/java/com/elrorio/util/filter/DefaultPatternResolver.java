package com.elrorio.util.filter;

import java.util.regex.Pattern;

/**
 * Reads patterns as regular expressions that must match the whole name.
 */
public class DefaultPatternResolver implements PatternResolver {

    @Override
    public PathFilter resolve(String pattern) {
        // A malformed expression throws PatternSyntaxException now, not when names are tested.
        return new PatternFilter(Pattern.compile(pattern));
    }
}
