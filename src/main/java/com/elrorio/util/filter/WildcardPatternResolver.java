/*
 * Translates a wildcard pattern into a regular expression and wraps the compiled pattern in a
 * PatternFilter.
 */
package com.elrorio.util.filter;

import java.util.regex.Pattern;

/**
 * Reads patterns as wildcards: {@code *} matches any run of characters, {@code ?} one character, all else itself.
 */
public class WildcardPatternResolver implements PatternResolver {

    private final boolean caseSensitive;

    public WildcardPatternResolver() {
        this(true);
    }

    public WildcardPatternResolver(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public PathFilter resolve(String pattern) {
        StringBuilder regex = new StringBuilder();
        // Ordinary characters are gathered into runs and quoted as one block, so characters such
        // as a dot match only themselves.
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets * and ? also match line terminators; UNICODE_CASE makes case-insensitive
        // matching fold non-ASCII letters too. Example: "a?.txt" becomes \Qa\E.\Q.txt\E.
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return new PatternFilter(Pattern.compile(regex.toString(), flags));
    }
}
