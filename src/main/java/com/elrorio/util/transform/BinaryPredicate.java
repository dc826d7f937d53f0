package com.elrorio.util.transform;

/**
 * A test on pairs of values.
 */
public interface BinaryPredicate<T, U> {

    /**
     * Argument order matters; BoundPredicate fixes the first one.
     */
    boolean matches(T first, U second);
}
