/*
 * Decompresses data as it is written: bytes written in are fed to an Inflater, and the inflated
 * output goes to the wrapped stream. write slices input into pieces of at most 512 bytes and
 * drains the inflater after each piece. flush pulls out any output still pending, and close
 * flushes, ends the inflater and closes the wrapped stream.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflatingOutputStream extends OutputStream {

    private final OutputStream out;
    private final Inflater inflater;
    private final byte[] outputBuffer;
    private final byte[] singleByte;
    private boolean closed;

    /**
     * Also caps each input slice passed to setInput, independent of the constructor's bufferSize
     * parameter, which only sizes outputBuffer.
     */
    static private final int bufferSize = 512;
    static private final int minChunk = 1 ;

    public InflatingOutputStream(OutputStream out, Inflater inflater, int bufferSize) {
        Checks.checkNotNull(out);
        this.out = out;
        Checks.checkNotNull(inflater);
        this.inflater = inflater;
        this.outputBuffer = new byte[bufferSize];
        this.singleByte = new byte[1];
    }

    public InflatingOutputStream(OutputStream out, Inflater inflater) {
        this(out, inflater, bufferSize);
    }

    public InflatingOutputStream(OutputStream out) {
        this(out, new Inflater());
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
            inflater.end();
        } finally {
            IoHelper.closeQuietly(out);
            closed = true;
        }
    }

    @Override
    public void flush() throws IOException {
        ensureOpen();
        while (!inflater.finished()) {
            try {
                if (inflater.needsInput()) {
                    break;
                }
                final int count = inflater.inflate(outputBuffer, 0, outputBuffer.length);
                // A zero-byte inflate means nothing more can come out without new input, so the
                // loop stops.
                if (count < minChunk) {
                    break;
                }
                out.write(outputBuffer, 0, count);
            } catch (DataFormatException e) {
                throw IoHelper.toIOException(e);
            }
        }
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();

        try {
            while (true) {
                if (inflater.needsInput()) {
                    if (len < minChunk) {
                        return;
                    }
                    // Example: a 1300-byte write is fed as slices of 512, 512 and 276 bytes, and
                    // each slice is drained before the next.
                    final int count = Math.min(len, bufferSize);
                    inflater.setInput(b, off, count);
                    off += count;
                    len -= count;
                }
                // drain everything the current input produces
                while (true) {
                    int written = inflater.inflate(outputBuffer, 0, outputBuffer.length);
                    if (written > 0) {
                        out.write(outputBuffer, 0, written);
                        continue;
                    }
                    // At the end of the compressed stream, any input left in this call is not
                    // passed to the inflater.
                    if (inflater.finished()) {
                        return;
                    }
                    // Streams that need a preset dictionary are rejected, since this class never
                    // sets one.
                    if (inflater.needsDictionary()) {
                        throw new IOException(("".intern()));
                    }
                    break;
                }
            }
        } catch (DataFormatException e) {
            throw IoHelper.toIOException(e);
        }
    }

    private void ensureOpen() throws IOException {
        if (this.closed) {
            throw new IOException(("".intern()));
        }
    }
}
