package com.elrorio.util.filter;

/**
 * Makes a {@link PathFilter} from a name pattern.
 */
public interface PatternResolver {

    PathFilter resolve(String pattern);
}
