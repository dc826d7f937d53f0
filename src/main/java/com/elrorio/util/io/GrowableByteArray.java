/*
 * An in-memory OutputStream whose backing array grows on demand, with a separate count marking how
 * many leading bytes are valid. Writes append at count after ensureCapacity has made room.
 * getBuffer exposes the array directly so it can be read without copying, while toByteArray and
 * decode copy or read only the valid prefix. setSize, dropFirst and reset move count without
 * clearing bytes.
 */
package com.elrorio.util.io;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class GrowableByteArray extends OutputStream {

    public static final int DEFAULT_CAPACITY = 128;

    private byte[] buffer;
    private int count;

    private static final String[] TEXT = {decode(""), decode(""), decode("")};

    public GrowableByteArray(byte[] buffer, int count) {
        Checks.checkNotNull(buffer);
        this.buffer = buffer;
        // count may equal buffer.length, meaning a full array whose contents all count as already
        // written.
        Checks.checkRange(count, 0L, buffer.length, TEXT[2]);
        this.count = count;
    }

    public GrowableByteArray(byte[] buffer) {
        this(buffer, 0);
    }

    public GrowableByteArray(int initialCapacity) {
        this(new byte[initialCapacity]);
    }

    public GrowableByteArray() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Unlike the constructor, this takes length as given, so the caller must keep it within
     * buffer.length.
     */
    public GrowableByteArray wrap(byte[] buffer, int length) {
        this.buffer = buffer;
        this.count = length;
        return this;
    }

    @Override
    public void write(int b) {
        int newCount = count + 1;
        // Growth must come before the store, since ensureCapacity may swap in a new array.
        ensureCapacity(newCount);
        buffer[count] = (byte) b;
        count = newCount;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        int newCount = count + len;
        ensureCapacity(newCount);
        System.arraycopy(b, off, buffer, count, len);
        count = newCount;
    }

    @Override
    public void close() {
        //nothing to close
    }

    /**
     * Returns the live array, which may be longer than size() and is replaced whenever the buffer
     * grows, so a held reference can go stale after a later write.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return this.count;
    }

    /**
     * Growing the size exposes whatever bytes the array already held past the old count; space
     * added by growth is zero.
     */
    public GrowableByteArray setSize(int newSize){
        Checks.checkAtLeast(newSize, 0L, TEXT[2]);
        ensureCapacity(newSize);
        this.count = newSize;
        return this;
    }

    public GrowableByteArray dropFirst(int length){
        if (length == 0) {
            return this;
        }
        // Shifts the remaining bytes to the front: with count 10 and length 4, bytes 4..9 move to
        // 0..5 and count becomes 6.
        int newCount = count - length;
        if (newCount == 0) {
            reset();
            return this;
        }
        ArrayUtils.copyRange(buffer, length, buffer, 0, newCount);
        this.count = newCount;
        return this;
    }

    public GrowableByteArray reset() {
        count = 0;
        return this;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buffer, 0, count);
    }

    public byte[] toByteArray() {
        return ArrayUtils.copyOfRange(buffer, 0, count);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public String decode(Charset charset) throws UnsupportedEncodingException {
        return new String(buffer, 0, count, charset);
    }

    @Override
    public String toString() {
        return TEXT[1] + buffer.length +
                TEXT[0] + count + '}';
    }

    private void ensureCapacity(int capacity) {
        if (capacity <= buffer.length) {
             return;
        }

        // Doubles the array, or jumps straight to the needed size if that is larger. From 128
        // bytes, a request for 130 gives 256 and one for 300 gives 300. Only the first count bytes
        // are carried over.
        buffer = ArrayUtils.copyRange(buffer, 0,
                new byte[Math.max(buffer.length * 2, capacity)], 0, count);
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
