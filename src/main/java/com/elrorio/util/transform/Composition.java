/*
 * Chains two transforms: apply runs first on the input and feeds its result to second, and the
 * wildcards let any compatible pair combine.
 */
package com.elrorio.util.transform;

public class Composition<T, R, U> extends Transform<T, U>{

    private Transform<? super T, ? extends R> first;
    private Transform<? super R, ? extends U> second;

    private Composition(Transform<? super T, ? extends R> first, Transform<? super R, ? extends U> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public U apply(T t) {
        return second.apply(first.apply(t));
    }
}
