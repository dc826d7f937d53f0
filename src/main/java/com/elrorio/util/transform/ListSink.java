package com.elrorio.util.transform;

import java.util.ArrayList;

/**
 * A list that takes the values given to it as a {@link Sink}.
 */
public class ListSink<T> extends ArrayList<T> implements Sink<T> {

    @Override
    public void accept(T value) {
        // Keeps order and duplicates; nulls are added too.
        add(value);
    }
}
