package com.elrorio.util.rename;

/**
 * A name to look up in a {@link ResourceList}; the flag records that it was found.
 */
public interface RenameRequest {

    boolean isFlagged();

    /**
     * Resets the found flag, so the request can be looked up again.
     */
    void clearFlag();
}
