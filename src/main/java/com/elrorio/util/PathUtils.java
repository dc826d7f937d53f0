package com.elrorio.util;

/**
 * Helpers for remote path strings.
 */
public final class PathUtils {

    /** Tells whether the path holds wildcards ({@code *} or {@code ?}) and so may name several files. */
    public static boolean isMultiFilePath(String path) {
        // Only * and ? count as wildcards.
        return path.indexOf('*') >= 0 || path.indexOf('?') >= 0;
    }

    private PathUtils() {
    }
}
