/*
 * Reads TLS records from an InputStream into a packet buffer and unwraps them into a caller's
 * application buffer. Between calls the packet buffer stays in read mode, so leftover bytes carry
 * over to the next unwrap. On overflow the target is replaced by a larger one, and on underflow
 * more bytes are read. Any other status ends the call, and CLOSED also sets the closed flag.
 */
package com.elrorio.util.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

class SslUnwrapper {

    private final SSLEngine engine;
    private final ReadableByteChannel inChannel;

    private ByteBuffer packetBuffer;
    private SSLEngineResult lastResult;
    private boolean closed;

    SslUnwrapper(SSLEngine engine, InputStream inputStream) {
        this.engine = engine;
        this.inChannel = Channels.newChannel(inputStream);
        packetBuffer = BufferType.PACKET.allocate(this.engine);
        // Flipping the empty buffer leaves zero readable bytes, so the first unwrap underflows and
        // triggers a read.
        packetBuffer.flip();
    }

    public synchronized ByteBuffer unwrap(ByteBuffer target) throws IOException {
        for (; ; ) {
            unwrapPacket(target);
            if (isBufferOverflow()) {
                // Callers must use the returned buffer, since the one they passed may be replaced
                // here.
                target = growAppBuffer(target);
                continue;
            }
            boolean bufferUnderflow = isBufferUnderflow();
            if (bufferUnderflow) {
                compactPacket();
                readPacket();
            }
            if (canProceed()) {
                continue;
            }
            markClosed();
            return target;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void unwrapPacket(ByteBuffer target) throws SSLException {
        lastResult = engine.unwrap(packetBuffer, target);
    }

    private boolean isBufferOverflow() {
        return lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW;
    }

    private ByteBuffer growAppBuffer(ByteBuffer target) {
        target.flip();
        return BufferType.APPLICATION.reallocate(engine, target);
    }

    private boolean isBufferUnderflow() {
        return lastResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW;
    }

    private void compactPacket() {
        // If a full buffer still underflows, the record is larger than its capacity, so the buffer
        // is enlarged rather than compacted.
        if (packetBuffer.remaining() == packetBuffer.capacity()) {
            packetBuffer = BufferType.PACKET.reallocate(engine, packetBuffer);
            return;
        }
        if (packetBuffer.hasRemaining()) {
            packetBuffer.compact();
        } else {
            packetBuffer.clear();
        }
    }

    private boolean canProceed() {
        return isBufferOverflow() || isBufferUnderflow();
    }

    private void readPacket() throws IOException {
        // A return of -1 means end of stream, and stopping while the engine still needs bytes is
        // reported as EOFException.
        if (inChannel.read(packetBuffer) < 0) {
            throw new EOFException("Connection closed by the peer");
        }
        packetBuffer.flip();
    }

    private void markClosed() {
        if (lastResult.getStatus() == SSLEngineResult.Status.CLOSED) {
            closed = true;
        }
    }
}
