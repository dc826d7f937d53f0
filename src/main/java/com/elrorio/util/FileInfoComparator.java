/*
 * Puts directories (type 'd') before everything else, then orders by name ignoring case: directory
 * 'zip' precedes file 'A.txt', and 'a.txt' precedes 'B.txt'.
 */
package com.elrorio.util;

import java.util.Comparator;

public class FileInfoComparator
    implements Comparator<FileInfo>
{
    @Override
    public int compare(FileInfo o1, FileInfo o2)
    {
        // 1. Compare directory flag
        if (o1.getType() == FileInfo.DIRECTORY_TYPE && o2.getType() != FileInfo.DIRECTORY_TYPE)
        {
            return -1;
        }
        else if (o1.getType() != FileInfo.DIRECTORY_TYPE && o2.getType() == FileInfo.DIRECTORY_TYPE)
        {
            return 1;
        }
        else 
        {
            // 2. Compare names
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
}
