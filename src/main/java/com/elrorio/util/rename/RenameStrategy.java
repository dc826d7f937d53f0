package com.elrorio.util.rename;

/**
 * Applies a {@link RenameRequest} to the entries of a {@link ResourceList}.
 */
public interface RenameStrategy {

    /**
     * Failures come out as the checked RenameException.
     */
    void apply(RenameRequest renameRequest, ResourceList resources) throws RenameException;
}
