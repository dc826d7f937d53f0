/*
 * Frames byte arrays as a four-byte big endian length followed by the bytes; read consumes the
 * prefix, then exactly that many bytes.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A block of bytes preceded by its length as a big endian 32-bit integer. */
public class ByteBlocks {

    public static byte[] read(InputStream in) throws IOException {
        int length = BigEndianCodec.INSTANCE.readInt(IoHelper.readFully(new byte[4], in), 0);
        // Example: prefix bytes 00 00 00 05 give length 5, so five more bytes are read; a negative
        // length makes the array creation throw.
        return IoHelper.readFully(new byte[length], in);
    }

    public static void write(byte[] bytes, int index, int length, OutputStream out) throws IOException {
        // The prefix records the count of bytes written from index, not the size of the whole
        // array.
        out.write(BigEndianCodec.INSTANCE.writeInt(length, new byte[4], 0));
        out.write(bytes, index, length);
    }

    public static void write(byte[] bytes, OutputStream out) throws IOException {
        write(bytes, 0, bytes.length, out);
    }

    private ByteBlocks() {}
}
