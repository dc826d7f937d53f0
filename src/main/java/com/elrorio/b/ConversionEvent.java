package com.elrorio.b;

import java.io.File;
import java.util.EventObject;

/**
 * Fired when the line endings of a file have been converted.
 */
public class ConversionEvent extends EventObject {

    private final File oldFile;
    private final File newFile;

    /**
     * Neither file is checked; EventObject rejects a null source with IllegalArgumentException.
     */
    public ConversionEvent(Object source, File oldFile, File newFile) {
        super(source);
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    /** The file that was read. */
    public File getOldFile() {
        return oldFile;
    }

    /** The file that the converted lines were written to. */
    public File getNewFile() {
        return newFile;
    }
}
