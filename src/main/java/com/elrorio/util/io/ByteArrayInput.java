/*
 * Serves bytes from a window of a caller-supplied array as an InputStream, moving a start offset
 * forward and a remaining count down as bytes are read. The array is held by reference, so setData
 * can repoint the same stream at new bytes without allocating. The single-byte read goes through
 * the bulk read, using a lazily made one-byte buffer.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.InputStream;

public class ByteArrayInput extends InputStream{

    private byte[] data;
    private int offset;
    private int count;

    private byte[] buffer;

    private static final String[] TEXT = {decode(""), decode(""), decode("")};

    public static ByteArrayInput empty() {
        return new ByteArrayInput(new byte[]{});
    }

    public ByteArrayInput(byte[] data, int offset, int length) {
        setData(data, offset, length);
    }

    public ByteArrayInput(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Callers must keep offset + length within data.length, because only null is checked here. A
     * window outside the array surfaces later as an exception from System.arraycopy in read.
     */
    public void setData(byte[] data, int offset, int length) {
        Checks.checkNotNull(data);
        this.data = data;
        this.offset = offset;
        this.count = length;
    }

    @Override
    public int read() {
        // Created on first use and reused for every later single-byte read.
        if (buffer == null) {
            buffer = new byte[1];
        }

        int read;
        do {
            read = read(buffer);
        } while (read == 0);

        if (read == -1) {
            return -1;
        }

        // Masking with 0xff turns a signed byte such as -1 into 255, so a data byte is never
        // mistaken for the -1 end marker.
        return buffer[0] & 0xff;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // Once count reaches zero, every call reports end of stream, even when len is 0.
        if (count == 0) {
            return -1;
        } else {
            // Copies at most what is left: with 10 bytes remaining and len 4, four bytes are
            // copied and count drops to 6.
            int copied = Math.min(len, count);

            System.arraycopy(data, offset, b, off, copied);
            offset += copied;
            count -= copied;

            return copied;
        }
    }

    @Override
    public int available() {
        return count;
    }

    @Override
    public void close() {
        //nothing to close
    }

    @Override
    public String toString() {
        return TEXT[2] + data.length +
                TEXT[0] + offset +
                TEXT[1] + count + '}';
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
