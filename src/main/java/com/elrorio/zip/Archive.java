package com.elrorio.zip;

import java.io.File;

/**
 * An archive format that compresses files and directories and extracts them again.
 */
public interface Archive {

    void compress(File file) throws ArchiveException;

    void compress(File source, File destination) throws ArchiveException;

    void decompress(File file) throws ArchiveException;

    void decompress(File source, File destination) throws ArchiveException;

    /**
     * Listeners get completion and progress events through the four ArchiveListener methods.
     */
    void addArchiveListener(ArchiveListener listener);

    void removeArchiveListener(ArchiveListener listener);
}
