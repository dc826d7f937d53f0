package com.elrorio.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of plain files.
 */
final class NameFilter
    implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return new File(dir, name).isFile();
    }
}
