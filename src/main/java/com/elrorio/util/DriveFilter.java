package com.elrorio.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the directories that are drive roots ({@code C:\}).
 */
final class DriveFilter
    implements FileFilter
{
    private static final Pattern DRIVE = Pattern.compile("[A-Za-z]:[\\\\/]?$");

    @Override
    public boolean accept(File file)
    {
        // find with $ only needs the path to end in a drive: C:\ and D: match, C:\temp does not.
        return file.isDirectory() && DRIVE.matcher(file.getPath()).find();
    }
}
