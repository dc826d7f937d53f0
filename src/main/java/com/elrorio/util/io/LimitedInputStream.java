/*
 * Caps how many bytes may be read from a wrapped stream, tracking the allowance in a ByteCounter.
 * Once the allowance is used up, it reports end of stream even if the source has more. Bulk reads
 * are shortened to the remaining allowance, so the source is never asked for bytes past the cap.
 */
package com.elrorio.util.io;

import com.elrorio.util.ByteCounter;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    protected final InputStream in;
    protected final ByteCounter limit;
    protected final boolean closeIn;

    private static final String[] TEXT = {decode(""), decode(""), decode("")};

    public LimitedInputStream(InputStream in, long maxBytes, boolean closeIn) {
        Checks.checkNotNull(in);
        this.in = in;
        this.limit = new ByteCounter(maxBytes);
        this.closeIn = closeIn;
    }

    @Override
    public int available() throws IOException {
        // The minimum is never larger than in.available(), so the cast to int cannot lose digits.
        return (int)Math.min(limit.remaining(), in.available());
    }

    @Override
    public int read() throws IOException {
        if (limit.isExhausted()) {
            return -1;
        }
        int read = in.read();
        // The allowance shrinks by one for each call that gets past the exhaustion check.
        limit.advance();
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // With 3 bytes left and len 10, the source is asked for 3. After that read the allowance
        // is 0, and the next call returns -1 without touching the source.
        int read = limit.isExhausted() ? -1 : in.read(b, off, (int)Math.min(limit.remaining(), len));

        if (read != -1) {
            limit.advance(read);
        }

        return read;
    }

    @Override
    public void close() throws IOException {
        // With closeIn false, the wrapped stream stays open, so the caller can go on reading past
        // the capped section.
        if (closeIn) {
            in.close();
        }
    }

    public long remaining() {
        return this.limit.remaining();
    }

    @Override
    public String toString() {
        return TEXT[2] + in +
                TEXT[1] + limit +
                TEXT[0] + closeIn + '}';
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
