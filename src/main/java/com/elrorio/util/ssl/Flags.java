package com.elrorio.util.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

/** A TLS session over a pair of byte streams, shared by its payload input and output streams. */
class Flags {

    final int bufferSize;
    final SslUnwrapper input;
    final SslWrapper output;

    private final SSLEngine engine;
    private final SslHandshaker handshaker;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    Flags(SSLEngine engine, InputStream inputStream, OutputStream outputStream) {
        this.engine = engine;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.input = new SslUnwrapper(engine, inputStream);
        this.output = new SslWrapper(engine, outputStream);
        this.handshaker = new SslHandshaker(engine, input, output);
        this.bufferSize = engine.getSession().getApplicationBufferSize();
    }

    /** Unwraps into the cleared buffer until it holds payload or the peer closed; returns it ready to be read. */
    ByteBuffer refill(ByteBuffer buffer) throws IOException {
        // Repeats while nothing was unwrapped, so a record without payload never comes back as an
        // empty buffer unless the peer has closed.
        do {
            handshaker.handshake();
            // Can return a different buffer, so the reference is replaced.
            buffer = input.unwrap(buffer);
        } while (buffer.position() == 0 && !input.isClosed());
        // Turns the written bytes into the readable range.
        buffer.flip();
        return buffer;
    }

    /** Wraps and sends all the remaining payload of the buffer. */
    static void writeBuffer(Flags flags, ByteBuffer buffer) throws IOException {
        // Stops once the output is closed, even if bytes remain.
        while (buffer.hasRemaining() && !flags.output.isClosed()) {
            flags.handshaker.handshake();
            flags.output.write(buffer);
        }
    }

    void closeInput() throws IOException {
        inputStream.close();
    }

    /** Sends the closing message of the session, then closes the output stream. */
    void closeOutput() throws IOException {
        // Engine first, so the closing message exists before it is sent; the stream closes last so
        // that message can still be written.
        engine.closeOutbound();
        handshaker.closeOutbound();
        outputStream.close();
    }
}
