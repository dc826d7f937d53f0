/*
 * Reads the length-prefixed fields of PuTTY key blobs from a stream. Each field is a 4-byte
 * big-endian length followed by that many bytes. readStringAsByteArray is the base for the other
 * two readers, which decode those bytes as US-ASCII text or as a signed big-endian integer. Every
 * call advances the shared stream, so fields must be read in the order they were written.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Utility class to simplify generic parsing of PuTTY formated keypair records.
 *
 */
public class DataReader {
    private final DataInputStream s;

    private static final String errorMessage = decode("");

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DataReader(InputStream is) {
        Checks.checkNotNull(is);

        this.s = new DataInputStream(is);
    }

    public byte[] readStringAsByteArray()
    throws IOException {
        try {
            // A negative length makes the allocation fail, and a huge one can exhaust memory; both
            // are turned into an IOException below. A stream shorter than the stated length ends
            // in an EOFException from readFully.
            byte[] p = new byte[s.readInt()];
            s.readFully(p);

            return p;
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }

    public String readString()
        throws IOException {
        // Bytes outside US-ASCII are replaced rather than rejected.
        return new String(readStringAsByteArray(), StandardCharsets.US_ASCII);
    }

    public BigInteger readMpint()
    throws IOException {
        // Bytes are read as big-endian two's complement: 00 80 gives 128, while a lone 80 gives
        // -128. A zero-length field makes BigInteger throw NumberFormatException instead of
        // IOException.
        return new BigInteger(readStringAsByteArray());
    }
}
