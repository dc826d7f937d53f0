package com.elrorio.util.io;

import java.io.IOException;

/** A place that objects are read from. */
public interface Source<T> {

    boolean isReadable();

    /**
     * Pairs with isReadable; Endpoint adds the writing side.
     */
    T read() throws IOException;
}
