package com.elrorio.inet.proxy.socks.protocol;

import com.elrorio.util.Checks;
import com.elrorio.util.io.ObjectReader;
import com.elrorio.util.io.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes and reads SOCKS messages with the writer or reader registered for their class.
 *
 * @param <B> the base type of one protocol version's messages
 */
public class ClassCodec<B> {

    /**
     * Keyed by exact message class; registering a class again replaces its earlier writer or
     * reader.
     */
    private final Map<Class<?>, ObjectWriter<?>> writers = new HashMap<Class<?>, ObjectWriter<?>>();
    private final Map<Class<?>, ObjectReader<?>> readers = new HashMap<Class<?>, ObjectReader<?>>();

    public <M extends B> void writer(Class<M> type, ObjectWriter<M> writer) {
        Checks.checkNotNull(writer);
        writers.put(type, writer);
    }

    public <M extends B> void reader(Class<M> type, ObjectReader<M> reader) {
        Checks.checkNotNull(reader);
        readers.put(type, reader);
    }

    /**
     * Writes the message and flushes the stream.
     */
    @SuppressWarnings("unchecked")
    public void write(B message, OutputStream output) throws IOException {
        // Looked up by the runtime class, so a subclass of a registered type is not found.
        ObjectWriter<B> writer = (ObjectWriter<B>) writers.get(message.getClass());
        Checks.checkArgument(writer != null, message.getClass().getName());
        writer.write(message, output);
        // Flushed after every message so the peer receives it before any reply is read.
        output.flush();
    }

    @SuppressWarnings("unchecked")
    public <M extends B> M read(Class<M> type, InputStream input) throws IOException {
        // The caller names the expected reply type; nothing on the wire chooses the reader.
        ObjectReader<M> reader = (ObjectReader<M>) readers.get(type);
        Checks.checkArgument(reader != null, type.getName());
        return reader.read(input);
    }
}
