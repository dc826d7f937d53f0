/*
 * Predicate whose matches returns true for every value, null included.
 */
package com.elrorio.util.transform;

/**
 * Matches every value.
 */
public class AcceptAllPredicate<T> extends Predicate<T> {

    @Override
    public boolean matches(T value) {
        return true;
    }
}
