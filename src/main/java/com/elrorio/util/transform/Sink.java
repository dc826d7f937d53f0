package com.elrorio.util.transform;

/**
 * Takes values one at a time.
 */
public interface Sink<T> {

    /**
     * Gets one value per call; ListSink keeps them in order.
     */
    void accept(T value);
}
