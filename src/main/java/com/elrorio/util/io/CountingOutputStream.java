/*
 * Forwards writes to another stream and keeps a running total of bytes written. It reports the
 * total to a listener after each write and once more on close.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    private final OutputStream out;
    private final boolean closeUnderlying;
    private final OutputCountListener listener;
    private long count;

    public CountingOutputStream(OutputStream out, boolean closeUnderlying, OutputCountListener listener) {
        Checks.checkNotNull(out);
        this.out = out;
        this.closeUnderlying = closeUnderlying;
        Checks.checkNotNull(listener);
        this.listener = listener;
        this.count = 0L;
    }

    public CountingOutputStream(OutputStream out, boolean closeUnderlying) {
        this(out, closeUnderlying, OutputCountListener.NONE);
    }

    public CountingOutputStream(OutputStream out) {
        this(out, true);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // Counted only after the underlying write returns, so a failed write leaves the total
        // unchanged.
        count += 1L;
        listener.onBytes(this, count);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += (long) len;
        // The listener receives the cumulative total, not the chunk size: writing 3 bytes and then
        // 5 reports 3, then 8.
        listener.onBytes(this, count);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // With closeUnderlying false the wrapped stream stays open; onEnd runs on each close, but
        // is skipped if out.close throws.
        if (closeUnderlying) {
            out.close();
        }
        listener.onEnd(this, count);
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return ("".intern()) + out + ("".intern()) + closeUnderlying + ("".intern()) + count + '}';
    }
}
