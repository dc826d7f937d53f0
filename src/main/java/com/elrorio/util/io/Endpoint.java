package com.elrorio.util.io;

import java.io.IOException;

/** A place that objects are read from and written to. */
public interface Endpoint<T> extends Source<T> {

    boolean isWritable();

    /**
     * Callers check isWritable first; reading comes from Source.
     */
    void write(T record) throws IOException;
}
