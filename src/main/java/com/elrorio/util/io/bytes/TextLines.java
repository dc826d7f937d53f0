package com.elrorio.util.io.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** A string written as a {@link ByteBlocks} block of its encoded bytes. */
public class TextLines {

    /**
     * The prefix counts encoded bytes, not chars: "é" in UTF-8 has length 2. Both sides must use
     * the same charset.
     */
    public static String read(Charset charset, InputStream in) throws IOException {
        return new String(ByteBlocks.read(in), charset);
    }

    public static void write(String value, Charset charset, OutputStream out) throws IOException {
        ByteBlocks.write(value.getBytes(charset), out);
    }

    private TextLines() {}
}
