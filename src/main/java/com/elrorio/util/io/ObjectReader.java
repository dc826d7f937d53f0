package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;

/** Reads one object from a byte stream. */
public interface ObjectReader<T> {

    /**
     * BlockingChannel treats a null result as the end of the stream.
     */
    T read(InputStream in) throws IOException;
}
