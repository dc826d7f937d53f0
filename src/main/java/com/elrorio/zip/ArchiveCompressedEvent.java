package com.elrorio.zip;

import java.io.File;
import java.util.EventObject;

/**
 * Fired when a file has been added to an archive.
 */
public class ArchiveCompressedEvent extends EventObject {

    private final File file;

    public ArchiveCompressedEvent(Object source, File file) {
        super(source);
        // EventObject rejects a null source with IllegalArgumentException.
        this.file = file;
    }

    /** The file that was compressed. */
    public File getFile() {
        return file;
    }
}
