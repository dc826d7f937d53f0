/*
 * Exposes an in-memory byte array as a stream source that can always be written, and that is
 * readable when it is non-empty or when empty reads are allowed.
 */
package com.elrorio.util.io;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayStream implements StreamSource {

    /**
     * Not final and package-visible; getBuffer and getInputStream use whatever array it holds at
     * the time of the call.
     */
    byte[] buffer;
    private final boolean emptyReadable;

    public ByteArrayStream(byte[] buffer, boolean emptyReadable) {
        Checks.checkNotNull(buffer);
        this.buffer = buffer;
        this.emptyReadable = emptyReadable;
    }

    public ByteArrayStream(byte[] buffer) {
        this(buffer, true);
    }

    public ByteArrayStream(boolean emptyReadable) {
        this(new byte[] { }, emptyReadable);
    }

    public ByteArrayStream() {
        this(true);
    }

    @Override
    public boolean writeAllowed() {
        return true;
    }

    @Override
    public boolean readAllowed() {
        int len = buffer.length;
        // Example: with an empty buffer and emptyReadable false this returns false; any non-empty
        // buffer returns true.
        return len > 0 || emptyReadable;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInput(buffer);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new BufferOutputStream(this);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        return ("".intern()) + ArrayUtils.formatHex(buffer) + '}';
    }
}
