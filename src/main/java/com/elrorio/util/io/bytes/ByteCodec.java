package com.elrorio.util.io.bytes;

import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes single bytes; reading past the end throws {@link java.io.EOFException}. */
public class ByteCodec {

    public static byte readByte(InputStream in) throws IOException {
        // The unsigned 0..255 value is cast back, so 200 comes out as -56.
        return (byte) IoHelper.readUnsignedByte(in);
    }

    public static void writeByte(byte value, OutputStream out) throws IOException {
        // OutputStream.write keeps the low 8 bits, so negative bytes are written unchanged.
        out.write(value);
    }

    private ByteCodec() {}
}
