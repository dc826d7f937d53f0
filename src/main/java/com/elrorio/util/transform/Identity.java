package com.elrorio.util.transform;

/**
 * Returns each value as it is, only seen as the target type.
 */
public class Identity<T, R> extends Transform<T, R> {

    @Override
    @SuppressWarnings("unchecked")
    public R apply(T t) {
        // Unchecked cast: a wrong R only fails later, where the caller uses the value.
        return (R) t;
    }
}
