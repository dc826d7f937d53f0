package com.elrorio.util.io.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A boolean as one byte: 0 is false, anything else true (written as 1). */
public class BooleanCodec {

    public static boolean readBoolean(InputStream in) throws IOException {
        // Any non-zero byte is true, so 0x7F reads true and is written back as 1.
        return ByteCodec.readByte(in) != 0;
    }

    public static void writeBoolean(boolean value, OutputStream out) throws IOException {
        ByteCodec.writeByte((byte) (value ? 1 : 0), out);
    }

    private BooleanCodec() {}
}
