/*
 * Wraps another stream and keeps a running total of bytes consumed. After each successful read or
 * skip, it reports the new total to a listener, and it reports the final total on close. Other
 * calls pass straight through to the wrapped stream, and the closeIn flag decides whether close
 * also closes that stream.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

    private final InputStream in;
    private final boolean closeIn;
    private final CountListener listener;

    /**
     * Only grows: reset() does not roll it back, so bytes replayed after mark and reset are
     * counted again.
     */
    private long count;

    private static final String[] TEXT = {decode(""), decode(""), decode("")};

    public CountingInputStream(InputStream in, boolean closeIn, CountListener listener) {
        Checks.checkNotNull(in);
        this.in = in;
        this.closeIn = closeIn;
        Checks.checkNotNull(listener);
        this.listener = listener;
        this.count = 0L;
    }

    /**
     * Without a listener, CountListener.DEFAULT receives the events.
     */
    public CountingInputStream(InputStream in, boolean closeIn) {
        this(in, closeIn, CountListener.DEFAULT);
    }

    /**
     * Closes the wrapped stream on close by default.
     */
    public CountingInputStream(InputStream in) {
        this(in, true);
    }

    @Override
    public int read() throws IOException {
        int bytes = in.read();
        if(bytes != -1) {
            count++;
            listener.onRead(this, count);
        }
        return bytes;
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytes = in.read(b, off, len);
        // End of stream (-1) leaves the count and listener untouched, while a zero-byte read still
        // notifies the listener with an unchanged total.
        if(bytes != -1) {
            count += bytes;
            listener.onRead(this, count);
        }
        return bytes;
    }

    @Override
    public long skip(long n) throws IOException{
        // Skipped bytes count as consumed, and the listener is called even when nothing was
        // skipped.
        long bytes = in.skip(n);
        count += bytes;
        listener.onRead(this, count);
        return bytes;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void mark(int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        in.reset();
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public void close() throws IOException {
        if(closeIn) {
            in.close();
        }
        // The listener hears about close whether or not the wrapped stream was closed, and it is
        // called after that close.
        listener.onClose(this, count);
    }
    
    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return TEXT[0] + in +
                TEXT[2] + closeIn +
                TEXT[1] + count + '}';
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
