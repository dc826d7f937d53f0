package com.elrorio.util.filter;

import java.nio.file.Path;

/**
 * Decides which file names are accepted.
 */
public interface PathFilter {

    PathFilter ACCEPT_ALL = new PathFilter() {
        @Override
        public boolean accepts(String name) {
            return true;
        }
    };

    boolean accepts(String name);

    /** Tests the file name of the path. */
    default boolean accept(Path path) {
        // A root such as "/" has no file name, so the whole path string is tested.
        Path name = path.getFileName();
        return accepts(name != null ? name.toString() : path.toString());
    }
}
