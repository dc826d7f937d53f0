package com.elrorio.util.transform;

/**
 * Maps a value to another value.
 */
public abstract class Transform<T, R> {

    /**
     * Identity implements this with a plain unchecked cast.
     */
    public abstract R apply(T t);
}
