package com.elrorio.util;

import java.nio.charset.Charset;

public class ByteMatcher {

    /**
     * The buffer where data is stored.
     */
    private byte buffer[];

    /**
     * The number of valid bytes in the buffer.
     */
    private int count;

    /**
     * Creates a new buffer. The buffer capacity is initially
     * the given size, though its size increases if necessary.
     */
    public ByteMatcher(int size) {
        buffer = new byte[size];
        count = 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getCount() {
        return count;
    }

    public int capacity() {
        return buffer.length;
    }

    public void setLength(int newLength) {
        if (buffer.length < newLength) {
            ensureCapacity(newLength - count);
        }
        count = newLength;
    }

    public int remaining() {
        return buffer.length - count;
    }

    /**
     * Increases the capacity to ensure that it can hold at least the number
     * of elements specified by the minimum capacity argument.
     *
     * @arg additionalSize the required additional size.
     */
    public void ensureCapacity(int additionalSize) {
        if (remaining() > additionalSize) {
            return;

        }

        byte newbuf[] = new byte[((int) ((buffer.length + (additionalSize - remaining())) * 1.5))];
        System.arraycopy(buffer, 0, newbuf, 0, count);
        buffer = newbuf;
    }

    /**
     * Writes the specified byte to this buffer.
     *
     * @param b the byte to be written.
     */
    public void append(byte b) {
        ensureCapacity(1);
        buffer[count] = b;
        count += 1;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this buffer.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    public void append(byte b[], int off, int len) {
        ensureCapacity(len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    public void append(byte[] b) {
        append(b, 0, b.length);
    }

    public void replaceRange(int startPos, byte b[], int off, int len) {
        int newSize = (startPos + len);
        int delta = count - startPos;

        ensureCapacity(startPos + len + delta - count);

        System.arraycopy(buffer, startPos, buffer, newSize, delta);
        System.arraycopy(b, off, buffer, startPos, len);
        count += len;
    }

    public byte byteAt(int startPos) {
        return buffer[startPos];
    }

    public void setByte(byte b, int startPos) {
        if (startPos < count) {
            buffer[startPos] = b;
            return;
        }
        append(b);
    }

    public void writeAt(byte[] buffer, int off, int len, int startPos) {
        int writeOff = startPos;
        int currentLength = len;

        int newLen = currentLength - (count - writeOff);
        if (newLen > 0) {
            ensureCapacity(newLen);
        }
        System.arraycopy(buffer, off, this.buffer, writeOff, currentLength);
        count = writeOff + currentLength;
    }

    public boolean startsWith(byte[] prefix) {
        if (getCount() < prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != byteAt(i)) {
                return false;
            }
        }
        return true;

    }

    public boolean endsWith(byte[] suffix) {

        if (getCount() < suffix.length) {
            return false;

        }

        for (int i = 0, j = getCount() - suffix.length; i < suffix.length; i++, j++) {
            if (suffix[i] != byteAt(j)) {
                return false;

            }
        }
        return true;

    }

    public int indexOf(byte b) {
        for (int i = 0; i < count; i++) {
            if (b == buffer[i]) {
                return i;

            }
        }
        return -1;

    }

    public int lastIndexOf(byte b) {
        for (int i = count - 1; i >= 0; --i) {
            if (b == buffer[i]) {
                return i;

            }
        }
        return -1;

    }

    /**
     * Sets the number of valid bytes in the buffer.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void removeRange(int start, int end) {
        System.arraycopy(buffer, end, buffer, start, count - end);
        count -= end - start;
    }

    public void reverse() {
        int i = 0, j = count - 1;
        while (i < j) {
            byte tmp = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = tmp;
            i++;
            j--;
        }

    }

    public void clear() {
        count = 0;
    }

    public byte[] copyRange(int start, int end) {
        byte[] destBuf = new byte[end - start];
        System.arraycopy(buffer, start, destBuf, 0, destBuf.length);
        return destBuf;
    }

    public byte[] toArray() {
        return copyRange(0, count);
    }

    /**
     * Converts the buffer's contents into a string decoding bytes using the
     * given character set. The length of the new <tt>String</tt>
     * is a function of the character set, and hence may not be equal to the
     * size of the buffer.
     *
     * @param charset the {@linkplain java.nio.charset.Charset
     *                <code>charset</code>} used for decoding
     * @return String decoded from the buffer's contents.
     */
    public String toString(int start, int end, Charset charset) {
        return new String(buffer, start, end, charset);
    }

    public String toString(int start, Charset charset) {
        return toString(start, getCount() - start, charset);
    }

    public String toString(Charset charset) {
        return toString(0, getCount(), charset);
    }
}
