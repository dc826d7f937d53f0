package com.elrorio.util.transform.filter;

import com.elrorio.util.transform.Predicate;

/**
 * Matches the values that are instances of a class.
 */
public class ClassPredicate<T> extends Predicate<T> {

    private final Class<?> type;

    public ClassPredicate(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean matches(T value) {
        // Null never matches; instances of subclasses and implementations do.
        return type.isInstance(value);
    }
}
