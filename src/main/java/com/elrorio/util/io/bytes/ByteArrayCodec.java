/*
 * Encodes a byte array as a one-byte length prefix followed by the raw bytes. It decodes by
 * reading that prefix and then exactly that many bytes. The static helpers do the work and the
 * Codec methods only delegate to them, so arrays longer than 255 bytes cannot be written.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayCodec implements Codec<byte[]> {

    private static final String message;

    // XOR-decodes the string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }

    public static void writeRange(byte[] bytes, int index, int length, OutputStream out) throws IOException {
        // The length must fit the single unsigned prefix byte, hence the 255 limit; for example,
        // length 200 is written as the byte value -56 and read back as 200.
        Checks.checkAtMost(length, 255L, message);
        ByteCodec.writeByte((byte) length, out);
        // The range starts at index in the source array, and index + length must stay inside it or
        // OutputStream.write throws.
        out.write(bytes, index, length);
    }

    public static void writeAll(byte[] bytes, OutputStream out) throws IOException {
        writeRange(bytes, 0, bytes.length, out);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        // Masking with 0xff maps the signed prefix byte back to 0..255, so a prefix of -56
        // allocates 200 bytes instead of a negative size; IoHelper.readFully is then given that
        // sized array to fill.
        byte[] data = new byte[ByteCodec.readByte(in) & 0xff];
        return IoHelper.readFully(data, in);
    }

    @Override
    public byte[] read(InputStream in) throws IOException {
        return readAll(in);
    }

    @Override
    public void write(byte[] bytes, OutputStream out) throws IOException {
        writeAll(bytes, out);
    }
}
