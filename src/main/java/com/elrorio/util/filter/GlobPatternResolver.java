/*
 * Turns a glob pattern into a filter by compiling one PathMatcher from the default file system and
 * testing each name against it as a Path.
 */
package com.elrorio.util.filter;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

/**
 * Reads patterns in the glob syntax of {@link java.nio.file.FileSystem#getPathMatcher} ({@code *}, {@code ?},
 * {@code [abc]}, {@code {a,b}}).
 */
public class GlobPatternResolver implements PatternResolver {

    @Override
    public PathFilter resolve(String pattern) {
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        return new PathFilter() {
            @Override
            public boolean accepts(String name) {
                try {
                    // A name that the default file system cannot parse as a path counts as not
                    // matching instead of throwing.
                    return matcher.matches(Paths.get(name));
                } catch (InvalidPathException ex) {
                    return false;
                }
            }
        };
    }
}
