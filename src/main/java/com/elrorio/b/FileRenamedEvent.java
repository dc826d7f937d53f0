/*
 * Event recording a rename as old and new path strings, fixed at construction; as in
 * FileCopiedEvent, the paths are plain Strings rather than File objects.
 */
package com.elrorio.b;

import java.util.EventObject;

/**
 * Fired when a file or directory has been renamed.
 */
public class FileRenamedEvent extends EventObject {

    private final String oldPath;
    private final String newPath;

    public FileRenamedEvent(Object source, String oldPath, String newPath) {
        super(source);
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }
}
