/*
 * Pairs one codec used for reading with another used for writing, so that a request encoder and a
 * response decoder act as a single Codec. Each write is flushed at once. The public static enabled
 * flag is read by ConnectRequestCodec and ConnectResponseCodec and flipped by
 * ConnectResponseCodec.
 */
package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageCodec implements Codec<Message> {

    /**
     * This static is shared by every instance and starts as false.
     */
    public static boolean enabled;

    private final Codec<Message> reader;
    private final Codec<Message> writer;

    public MessageCodec(Codec<Message> reader, Codec<Message> writer) {
        Checks.checkNotNull(reader);
        this.reader = reader;
        Checks.checkNotNull(writer);
        this.writer = writer;
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        return reader.read(stream);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        writer.write(message, stream);
        // The flush sends the request before the caller blocks on reading the proxy's reply.
        stream.flush();
    }

}
