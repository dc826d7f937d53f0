/*
 * Event recording a file copy as two path strings, source and destination, both fixed in the
 * constructor; the first constructor argument is the object that fired it.
 */
package com.elrorio.b;

import java.util.EventObject;

/**
 * Fired when a file has been copied.
 */
public class FileCopiedEvent extends EventObject {

    private final String sourcePath;
    private final String destinationPath;

    public FileCopiedEvent(Object source, String sourcePath, String destinationPath) {
        super(source);
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }
}
