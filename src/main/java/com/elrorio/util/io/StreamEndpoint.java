/*
 * Joins a FallbackSource for reading and a Sink for writing behind the Endpoint interface, passing
 * isReadable/read and isWritable/write straight through to them. The convenience constructor
 * builds both halves from one StreamSource and one Codec, and that codec becomes the only reader
 * in the fallback list.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;

public class StreamEndpoint<T> implements Endpoint<T> {

    private final FallbackSource<T> reader;
    private final Sink<T> writer;

    public static <T> StreamEndpoint<T> create(StreamSource streams, Codec<T> codec) {
        return new StreamEndpoint<>(streams, codec);
    }

    public StreamEndpoint(FallbackSource<T> reader, Sink<T> writer) {
        Checks.checkNotNull(reader);
        this.reader = reader;
        Checks.checkNotNull(writer);
        this.writer = writer;
    }

    public StreamEndpoint(StreamSource streams, Codec<T> codec) {
        this(new FallbackSource<T>(streams, codec), new Sink<T>(streams, codec));
    }

    @Override
    public boolean isWritable() {
        return writer.isWritable();
    }

    @Override
    public boolean isReadable() {
        return reader.isReadable();
    }

    @Override
    public void write(T record) throws IOException {
        writer.write(record);
    }

    @Override
    public T read() throws IOException {
        return reader.read();
    }
}
