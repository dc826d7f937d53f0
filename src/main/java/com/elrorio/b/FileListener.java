package com.elrorio.b;

import java.util.EventListener;

/**
 * Receives the events of a {@link FileManager}.
 */
public interface FileListener extends EventListener {

    /**
     * One method per kind of FileManager event; implement all three.
     */
    void fileCopied(FileCopiedEvent event);

    void fileDeleted(FileDeletedEvent event);

    void fileRenamed(FileRenamedEvent event);
}
