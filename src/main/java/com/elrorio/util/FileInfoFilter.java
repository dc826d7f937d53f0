package com.elrorio.util;

import java.io.File;
import java.io.FileFilter;

/**
 * A {@link FileFilter} that decides on the {@link FileInfo} of a file.
 */
public interface FileInfoFilter
    extends FileFilter
{
    boolean accept(FileInfo fileInfo);

    @Override
    default boolean accept(File file)
    {
        // A root has no parent, so an empty parent path is passed for it.
        String parent = file.getAbsoluteFile().getParent();
        return accept(FileInfo.fromFile(parent == null ? "" : parent, file));
    }
}
