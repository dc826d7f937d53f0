/*
 * Encrypts data through an SSLEngine into one packet buffer and writes the result to an
 * OutputStream. Each write wraps the source, enlarging the buffer and retrying on overflow, and
 * then sends what was produced. A CLOSED result sets the closed flag.
 */
package com.elrorio.util.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

class SslWrapper {

    private final SSLEngine engine;
    private final WritableByteChannel outChannel;

    private ByteBuffer packetBuffer;
    private SSLEngineResult lastResult;
    private boolean closed;

    SslWrapper(SSLEngine engine, OutputStream outputStream) {
        this.engine = engine;
        this.outChannel = Channels.newChannel(outputStream);
        packetBuffer = BufferType.PACKET.allocate(this.engine);
    }

    public synchronized void write(ByteBuffer source) throws IOException {
        wrapAll(source);
        flushPacket();
    }

    public boolean isClosed() {
        return closed;
    }

    // Wraps again with a larger packet buffer for as long as the engine reports overflow.
    private void wrapAll(ByteBuffer source) throws SSLException {
        packetBuffer.clear();
        do {
            // On overflow the engine consumes nothing from the source, so the same source is
            // wrapped again once the buffer has grown.
            wrapPacket(source);
            if (isBufferOverflow()) {
                growPacketBuffer();
            }
        } while (isBufferOverflow());
        markClosed();
    }

    private void flushPacket() throws IOException {
        // Makes one channel write of the flipped buffer, and an empty wrap result sends nothing.
        if (packetBuffer.hasRemaining()) {
            outChannel.write(packetBuffer);
        }
    }

    private void wrapPacket(ByteBuffer source) throws SSLException {
        lastResult = engine.wrap(source, packetBuffer);
        // Flipping makes the bytes the engine just produced the readable range for flushPacket.
        packetBuffer.flip();
    }

    private boolean isBufferOverflow() {
        return lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW;
    }

    private void growPacketBuffer() {
        packetBuffer = BufferType.PACKET.reallocate(engine, packetBuffer);
    }

    private void markClosed() {
        if (lastResult.getStatus() == SSLEngineResult.Status.CLOSED) {
            closed = true;
        }
    }
}
