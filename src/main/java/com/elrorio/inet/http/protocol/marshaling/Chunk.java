/*
 * A slice of a byte array with the extensions of one chunk of a chunked body; the array is kept by
 * reference, not copied.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.util.Checks;

public class Chunk
{
    /**
     * Zero-length chunk with no data of its own, carrying only extensions.
     */
    public static Chunk empty(String[] extensions)
    {
        return new Chunk(new byte[0], 0, 0, extensions);
    }

    public final byte[] data;
    public final int offset;
    public final int length;
    public final String[] extensions;

    public Chunk(byte[] data, int offset, int length, String[] extensions)
    {
        Checks.checkBounds(data, offset, length);
        this.data = data;
        this.offset = offset;
        this.length = length;
        Checks.checkNotNull(extensions);
        this.extensions = extensions;
    }

    public Chunk(byte[] data, int offset, int length)
    {
        this(data, offset, length, new String[0]);
    }
}
