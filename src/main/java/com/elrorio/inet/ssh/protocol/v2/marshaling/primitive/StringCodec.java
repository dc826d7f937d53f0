/*
 * Static facade for SSH string values. Raw byte strings go through ByteBlocks, and text goes
 * through TextLines with an explicit US-ASCII or UTF-8 charset, so a value must be read with the
 * same charset it was written with to round-trip. The class also holds the mutable static mode
 * that MpintCodec and NameListCodec read.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.bytes.ByteBlocks;
import com.elrorio.util.io.bytes.TextLines;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringCodec {

    /**
     * Process-wide and shared by every caller. Among the classes here, only NameListCodec.format
     * writes it. The value 0 selects the default branches in MpintCodec.writeValue and
     * NameListCodec.
     */
    public static int mode = 0;
    private StringCodec() {
    }

    public static byte[] readValue(InputStream is) throws IOException {
        return ByteBlocks.read(is);
    }

    /**
     * Writes len bytes of src starting at index pos as a single value, so a caller can send part
     * of a larger buffer.
     */
    public static void writeValue(byte[] src, int pos, int len, OutputStream os) throws IOException {
        ByteBlocks.write(src, pos, len, os);
    }

    public static void writeValue(byte[] src, OutputStream os) throws IOException {
        ByteBlocks.write(src, os);
    }

    public static String readUsAsciiValue(InputStream is) throws IOException {
        return TextLines.read(StandardCharsets.US_ASCII, is);
    }

    public static void writeUsAsciiValue(String value, OutputStream os) throws IOException {
        TextLines.write(value, StandardCharsets.US_ASCII, os);
    }

    public static String readUtf8Value(InputStream is) throws IOException {
        return TextLines.read(StandardCharsets.UTF_8, is);
    }

    public static void writeUtf8Value(String value, OutputStream os) throws IOException {
        TextLines.write(value, StandardCharsets.UTF_8, os);
    }
}
