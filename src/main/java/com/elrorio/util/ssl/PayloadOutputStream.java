/*
 * Splits written bytes into chunks no larger than its buffer and passes each chunk to
 * Flags.writeBuffer before copying the next. Writes are refused once Flags reports its output
 * closed. Single bytes take the array path, and close passes the call to Flags.
 */
package com.elrorio.util.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class PayloadOutputStream extends OutputStream {

    private final ByteBuffer buffer;
    private final byte[] singleByte;
    final Flags outer;

    PayloadOutputStream(Flags outer) {
        this.outer = outer;
        this.buffer = BufferType.APPLICATION.allocate(outer.bufferSize);
        singleByte = new byte[1];
    }

    @Override
    public void write(int b) throws IOException {
        // The cast keeps the low 8 bits of b. write(singleByte) reaches write(byte[], int, int)
        // through OutputStream.
        singleByte[0] = (byte) b;
        write(singleByte);
    }

    @Override
    public void write(byte[] source, int offset, int length) throws IOException {
        checkNotClosed();
        // Each pass copies at most the buffer's capacity. With capacity 16 and length 40, the
        // passes move 16, 16 and 8 bytes.
        while (length > 0) {
            fillBuffer(source, offset, length);
            // Read before flushBuffer: after the flip, remaining equals the bytes just copied, and
            // Flags.writeBuffer may advance the position.
            int bytesCopied = buffer.remaining();
            length -= bytesCopied;
            offset += bytesCopied;
            flushBuffer();
            // Checked between chunks, so output closed during a flush stops the loop with an
            // IOException instead of sending the rest.
            verifyOpenFor(length);
        }
    }

    private void flushBuffer() throws IOException {
        Flags.writeBuffer(outer, buffer);
    }

    @Override
    public void close() throws IOException {
        outer.closeOutput();
    }

    private void checkNotClosed() throws IOException {
        if (outer.output.isClosed()) {
            throw new IOException(closedMessage);
        }
    }

    private void fillBuffer(byte[] source, int offset, int length) {
        // clear resets position and limit so the reused buffer can take a full chunk. flip then
        // exposes exactly the copied bytes.
        buffer.clear();
        int bytesToCopy = Math.min(length, buffer.capacity());
        buffer.put(source, offset, bytesToCopy);
        buffer.flip();
    }

    private void verifyOpenFor(int attempts) throws IOException {
        int open = outer.output.isClosed() ? 0 : 1;
        // Throws only when output is closed and bytes are still left. A close after the last chunk
        // is not an error here.
        if (open <= 0 && attempts > 0) {
            throw new IOException(closedMessage);
        }
    }

    private static final String closedMessage = decode("");

    // Strings are kept XOR-encoded in the class file
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
