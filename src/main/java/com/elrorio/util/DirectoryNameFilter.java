/*
 * Keeps a name only when its file, resolved against the listed directory, is a directory on disk
 * at the time of the call.
 */
package com.elrorio.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of directories.
 */
final class DirectoryNameFilter
    implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return new File(dir, name).isDirectory();
    }
}
