/*
 * Adapts a separate reader and writer into one codec by delegation. Either may be null to get a
 * codec that works in one direction only, and calling the missing side throws an IOException
 * instead of a NullPointerException.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectCodec<T> implements Codec<T> {

    private final ObjectReader<T> reader;
    private final ObjectWriter<T> writer;

    public ObjectCodec(ObjectReader<T> reader, ObjectWriter<T> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    @Override
    public void write(T t, OutputStream out) throws IOException {
        if (writer == null) {
            throw new IOException(("".intern()));
        }
        writer.write(t, out);
    }

    @Override
    public T read(InputStream in) throws IOException {
        if (reader == null) {
            throw new IOException(("".intern()));
        }
        return reader.read(in);
    }

    @Override
    public String toString() {
        return ("".intern()) + reader + ("".intern()) + writer + '}';
    }
}
