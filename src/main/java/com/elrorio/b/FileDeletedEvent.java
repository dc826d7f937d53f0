package com.elrorio.b;

import java.util.EventObject;

/**
 * Fired when a file or directory has been deleted.
 */
public class FileDeletedEvent extends EventObject {

    private final String path;

    /**
     * The path is kept as given; EventObject rejects a null source.
     */
    public FileDeletedEvent(Object source, String path) {
        super(source);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
