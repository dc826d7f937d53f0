package com.elrorio.util.transform.support;

import com.elrorio.util.transform.BinaryPredicate;
import com.elrorio.util.transform.Predicate;

/**
 * A {@link BinaryPredicate} with its first value fixed: matches the values that match together with it.
 */
public class BoundPredicate<T, U> extends Predicate<U> {

    private final BinaryPredicate<? super T, ? super U> predicate;
    private final T first;

    public BoundPredicate(BinaryPredicate<? super T, ? super U> predicate, T first) {
        this.predicate = predicate;
        this.first = first;
    }

    @Override
    public boolean matches(U value) {
        // The fixed value always goes first; fixing 5 with less-than matches the values above 5.
        return predicate.matches(first, value);
    }
}
