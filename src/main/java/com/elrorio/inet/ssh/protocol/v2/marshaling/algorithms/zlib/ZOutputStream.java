/*
 * Wraps an output stream that either deflates what is written or inflates it, and the constructor
 * chooses which. Giving a level selects compression through a jzlib DeflaterOutputStream over the
 * target. Giving no level selects an Inflater whose output is copied to the target through a
 * 512-byte buffer. The compress flag set there steers every later write, finish, end and counter
 * call to one of the two engines. close tries finish, then calls end, then closes and drops the
 * target, and the ended flag keeps end's work from running twice.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStreamException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that compresses written data through a {@link DeflaterOutputStream},
 * or inflates it through an {@link Inflater} when created without a level.
 */
public class ZOutputStream extends FilterOutputStream {

    /**
     * Stream used when compressing; inflating uses the {@link Inflater} instead.
     */
    private DeflaterOutputStream deflaterStream;

    /**
     * Read once when buf is created just below, so changing it later does not resize buf.
     */
    protected int bufsize = 512;
    /**
     * Passed as the flush argument to each inflate call, where 0 is zlib's no-flush mode; it has
     * no effect in compress mode.
     */
    protected int flush = 0;
    protected byte[] buf = new byte[bufsize];
    protected boolean compress;

    /**
     * Holds the same stream given to super, and every method here writes, flushes and closes
     * through this field.
     */
    protected OutputStream out;
    private Inflater inflater;

    private boolean ended = false;

    /**
     * Reused by write(int) so a single byte goes through the array write path without a new
     * allocation.
     */
    private byte[] singleByte = new byte[1];

    public ZOutputStream(OutputStream out) throws IOException {
        super(out);
        this.out = out;
        inflater = new Inflater();
        // The inflater must be initialised before any write feeds it input.
        inflater.init();
        compress = false;
    }

    public ZOutputStream(OutputStream out, int level) throws IOException {
        this(out, level, false);
    }

    public ZOutputStream(OutputStream out, int level, boolean nowrap) throws IOException {
        super(out);
        this.out = out;
        Deflater deflater = new Deflater(level, nowrap);
        deflaterStream = new DeflaterOutputStream(out, deflater);
        compress = true;
    }

    public void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    /**
     * Compresses through the deflater stream, or inflates into the underlying stream
     * chunk by chunk until the input is consumed, the compressed stream ends or an error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) return;
        int err = 0;
        if (compress) {
            deflaterStream.write(b, off, len);
            return;
        }

        inflater.setInput(b, off, len, true);
        while (inflater.avail_in > 0) {
            // Each pass reuses buf from index 0, so next_out_index after inflate equals the number
            // of bytes produced in that pass.
            inflater.setOutput(buf, 0, buf.length);
            err = inflater.inflate(flush);
            if (inflater.next_out_index > 0)
                out.write(buf, 0, inflater.next_out_index);
            // Any nonzero status ends the loop, whether it is Z_STREAM_END or an error; Z_OK is 0
            // and keeps looping while input remains.
            if (err != 0)
                break;
        }

        // Reaching the end of the compressed stream is normal, and only other nonzero statuses
        // become a ZStreamException carrying the inflater's message.
        if (err != 0 && err != JZlib.Z_STREAM_END)
            throw new ZStreamException(errorPrefix + inflater.msg);
    }

    public int getFlushMode() {
        return (flush);
    }

    public void setFlushMode(int flush) {
        this.flush = flush;
    }

    public void finish() throws IOException {
        if (!compress) {
            int tmpFlush = flush;
            try {
                write(new byte[0], 0, 0);
            } finally {
                flush = tmpFlush;
            }
        } else {
            deflaterStream.finish();
        }

        flush();
    }

    /**
     * The ended flag and the lock release the engine only once across repeated or concurrent
     * calls; in compress mode, failures from finish are discarded.
     */
    public synchronized void end() {
        if (ended) return;
        if (compress) {
            try {
                deflaterStream.finish();
            } catch (Exception e) {
            }
        } else {
            inflater.end();
        }
        ended = true;
    }

    /**
     * Failures from finish are swallowed so that end and the closing of the target still run, and
     * out is null afterwards.
     */
    public void close() throws IOException {
        try {
            try {
                finish();
            } catch (IOException ignored) {
            }
        } finally {
            end();
            out.close();
            out = null;
        }
    }

    /**
     * Counts input bytes: uncompressed bytes when compressing, and compressed bytes consumed when
     * inflating.
     */
    public long getTotalIn() {
        if (compress)
            return deflaterStream.getTotalIn();
        else
            return inflater.total_in;
    }

    /**
     * Counts output bytes: compressed output when compressing, and inflated bytes when inflating.
     */
    public long getTotalOut() {
        if (compress)
            return deflaterStream.getTotalOut();
        else
            return inflater.total_out;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Built once in the static block below by XORing each character with a five-entry key picked
     * by index modulo 5, and used as the prefix of inflate error messages.
     */
    private static final String errorPrefix;

    static {
        {
            int[] key = {22, 22, 45, 126, 89};
            char[] c = "".toCharArray();
            for (int i = 0, c_length = c.length; i < c_length; i = i + 1) {
                c[i] = (char) (c[i] ^ key[i % 5]);
            }
            errorPrefix = new String(c).intern();
        }
    }
}
