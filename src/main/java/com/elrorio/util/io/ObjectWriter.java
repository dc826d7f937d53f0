package com.elrorio.util.io;

import java.io.IOException;
import java.io.OutputStream;

/** Writes one object to a byte stream. */
public interface ObjectWriter<T> {

    /**
     * The caller owns the stream; Sink closes it after each object.
     */
    void write(T t, OutputStream out) throws IOException;
}
