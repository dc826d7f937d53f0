package com.elrorio.zip;

import java.io.File;
import java.util.EventObject;

/**
 * Fired when a file or directory has been extracted from an archive.
 */
public class ArchiveDecompressedEvent extends EventObject {

    private final File file;

    public ArchiveDecompressedEvent(Object source, File file) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.file = file;
    }

    /** The extracted file or directory. */
    public File getFile() {
        return file;
    }
}
