/*
 * A FileInfoFilter whose accept returns true for every FileInfo, null included.
 */
package com.elrorio.util;

final class AcceptAllFilter
    implements FileInfoFilter
{
    @Override
    public boolean accept(FileInfo fileInfo)
    {
        return true;
    }
}
