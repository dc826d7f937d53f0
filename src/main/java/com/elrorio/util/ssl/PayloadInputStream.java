/*
 * Hands callers bytes from a buffer that Flags refills once it is drained. The stream ends with -1
 * when Flags reports its input closed or a refill yields no bytes, and close passes the call to
 * Flags.
 */
package com.elrorio.util.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class PayloadInputStream extends InputStream {

    private final byte[] singleByte;
    private ByteBuffer buffer;
    final Flags outer;

    PayloadInputStream(Flags outer) {
        this.outer = outer;
        this.buffer = BufferType.APPLICATION.allocate(outer.bufferSize);
        // Flipping the new buffer leaves nothing remaining, so the first read triggers a refill.
        buffer.flip();
        singleByte = new byte[1];
    }

    @Override
    public int read() throws IOException {
        int result;
        do {
            result = read(singleByte, 0, 1);
        } while (result == 0);
        // Masking with 0xFF returns the byte as 0 to 255, so a data byte of -1 is not mistaken for
        // end of stream.
        return isEndOfStream(result) ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] destination, int destinationOffset, int maxBytesToCopy) throws IOException {
        boolean endOfSRead = outer.input.isClosed();
        if (endOfSRead) {
            return -1;
        }
        fill();
        return readFromBuffer(destination, destinationOffset, maxBytesToCopy);
    }

    @Override
    public int available() throws IOException {
        // Counts only bytes already buffered, not what a refill could bring.
        return buffer.remaining();
    }

    @Override
    public void close() throws IOException {
        outer.closeInput();
    }

    private boolean isEndOfStream(int result) {
        return result == -1;
    }

    /**
     * Only a drained buffer is cleared and passed to outer.refill. The returned buffer replaces
     * the field, so later reads use whatever refill gave back.
     */
    private void fill() throws IOException {
        if (!buffer.hasRemaining()) {
            buffer.clear();
            buffer = outer.refill(buffer);
        }
    }

    private int readFromBuffer(byte[] destination, int offset, int length) {
        boolean hasData = buffer.hasRemaining();
        if (!hasData) {
            return -1;
        }
        // Copies no more than is buffered: asking for 8 with 3 remaining copies 3 and returns 3.
        length = Math.min(length, buffer.remaining());
        buffer.get(destination, offset, length);
        return length;
    }

}
