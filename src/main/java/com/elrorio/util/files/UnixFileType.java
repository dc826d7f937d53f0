package com.elrorio.util.files;

import com.elrorio.util.FileInfo;

/**
 * Unix file types, with the code that file listings show for them.
 */
public enum UnixFileType {

    REGULAR(FileInfo.FILE_TYPE),
    DIRECTORY(FileInfo.DIRECTORY_TYPE),
    /**
     * The code ls shows for a symbolic link.
     */
    SYMBOLIC_LINK('l');

    public final char lsCode;

    UnixFileType(char lsCode) {
        this.lsCode = lsCode;
    }

    /**
     * Compares the code only; an 'l' entry is not a directory here, even if the link points at
     * one.
     */
    public static boolean isDirectory(char lsCode) {
        return lsCode == DIRECTORY.lsCode;
    }
}
