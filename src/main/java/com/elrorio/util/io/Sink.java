/*
 * Writes each record to its own output stream, opened from the StreamSource on every call and
 * closed by try-with-resources even when the writer throws.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/** Writes each object to a fresh output stream of a {@link StreamSource}. */
public class Sink<T> {

    private final StreamSource streams;
    private final ObjectWriter<T> writer;

    public Sink(StreamSource streams, ObjectWriter<T> writer) {
        Checks.checkNotNull(streams);
        this.streams = streams;
        Checks.checkNotNull(writer);
        this.writer = writer;
    }

    public boolean isWritable() {
        // Reports only the source's permission; write does not check it before opening a stream.
        return streams.writeAllowed();
    }

    public void write(T record) throws IOException {
        try (OutputStream out = streams.getOutputStream()) {
            writer.write(record, out);
        }
    }
}
