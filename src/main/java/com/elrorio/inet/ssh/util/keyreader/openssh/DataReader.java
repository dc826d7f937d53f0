/*
 * Reads length-prefixed fields from a byte stream: single unsigned bytes, lengths in the DER short
 * or long form, and signed big-endian integers of the length read. Callers set the order of reads,
 * and the only state is the position of the wrapped stream.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

    private final DataInputStream stream;
    private static final String invalidLengthMessage = unmask("");

    // Restores a masked string constant.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DataReader(InputStream stream) {
        Checks.checkNotNull(stream);
        this.stream = new DataInputStream(stream);
    }

    public int readByte()
            throws IOException {
        // Masking with 0xFF maps the signed byte into 0..255, so 0x82 reads as 130, not -126.
        return (int) stream.readByte() & 0xFF;
    }

    public BigInteger readBigInteger()
            throws IOException {
        // The integer is built from that many bytes in two's complement, so a first byte of 0x80
        // or more makes it negative. A length that is negative or too large to allocate is
        // reported as an IOException with the length message.
        int length = readLength();
        try {
            byte[] bytes = new byte[length];
            stream.readFully(bytes);
            return new BigInteger(bytes);
        } catch (OutOfMemoryError error) {
            throw new IOException(invalidLengthMessage);
        } catch (NegativeArraySizeException error) {
            throw new IOException(invalidLengthMessage);
        }
    }

    public int readLength()
            throws IOException {
        int length = readByte();
        if ((length & 0x80) != 0) {
            int result = 0;
            // With the high bit set, the low seven bits count the big-endian length bytes that
            // follow: 0x82 0x01 0x00 gives 256, and 0x81 0x05 gives 5, the same as a plain 0x05.
            for (int i = length % 0x80; i > 0; i--) {
                result = result << 8 | readByte();
            }
            return result;
        } else {
            return length;
        }
    }

}
