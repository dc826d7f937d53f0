/*
 * Abstract single-value test; not builds the opposite test.
 */
package com.elrorio.util.transform;

/**
 * A test on single values.
 */
public abstract class Predicate<T> {

    public static <T> Predicate<T> not(final Predicate<? super T> predicate) {
        return new Predicate<T>() {
            @Override
            public boolean matches(T value) {
                // The given predicate is asked afresh on each call, and its answer is inverted.
                return !predicate.matches(value);
            }
        };
    }

    public abstract boolean matches(T value);
}
