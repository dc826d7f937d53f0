package com.elrorio.util;

/**
 * An object that can make an independent copy of itself.
 */
public interface Copyable<T> {

    /**
     * Changes to the copy must not show in the original, nor the reverse.
     */
    T copy();
}
