/*
 * Converts bytes to uuencoded characters and back. encode writes lines of up to 45 input bytes,
 * each opened by a length character from the shared alphabet and closed by a separator string
 * taken from a system property. decode reads each line's length character, rebuilds bytes from
 * groups of four characters through decodeTable, then skips to the next line. Both methods depend
 * on the static tables built once in the static initializer.
 */
package com.elrorio.inet.util;

/**
 * A simple implementation of the uuencoding algorithm.
 *
 * When uuencoding, the algorithm takes the value of a system property and inserts it
 * at the end of each encoded block of up to 45 bytes.
 *
 * When uudecoding, the algorithm skips characters left over at the end of each line
 * and removes all 10 (0x0a) and 13 (0x0d) characters from the input array.
 */
public class Uuencode implements Codec {
    private static char[] alphabet;
    private static byte[] decodeTable;

    @Override
    public char[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int lineLen = 45;

        if (data.length == 0) {
            return new char[]{};
        }

        char[] blockEnd = System.getProperty(strings[0], "").toCharArray();
        int chunks45 = (data.length + lineLen - 1) / lineLen;
        // Size is four characters per started three-byte group, plus one length character and one
        // separator per line; for 100 bytes that is 102/3*4 = 136, plus 3 lines times (1 +
        // separator length).
        char[] out = new char[(data.length + 2) / 3 * 4 + chunks45 * (1 + blockEnd.length)];

        int j = 0, i = 0;

        // full lines: length character, encoded data, block end
        while (i + lineLen < data.length) {
            // The strict comparison above sends an input of exactly 45 bytes to the last-line
            // path, so the last line always holds 1 to 45 bytes.
            out[j++] = alphabet[lineLen];
            int limit = i + lineLen;
            while (i < limit) {
                out[j++] = alphabet[(data[i] >>> 2) & 0x3f];
                // Masking with 0x3f after the shift keeps the right six bits even when a negative
                // byte is sign-extended to int.
                out[j++] = alphabet[((data[i + 1] >>> 4) & 0xf) | ((data[i] << 4) & 0x3f)];
                out[j++] = alphabet[((data[i + 2] >>> 6) & 0x3) | ((data[i + 1] << 2) & 0x3f)];
                out[j++] = alphabet[(data[i + 2]) & 0x3f];
                i += 3;
            }

            for (int k = 0; k < blockEnd.length; k++) {
                out[j++] = blockEnd[k];
            }
        }

        // last line
        out[j++] = alphabet[data.length - i];

        // Handles only complete three-byte groups; one or two leftover bytes go to the branches
        // below.
        while (i + 2 < data.length) {
            out[j++] = alphabet[(data[i] >>> 2) & 0x3f];
            out[j++] = alphabet[((data[i + 1] >>> 4) & 0xf) | ((data[i] << 4) & 0x3f)];
            out[j++] = alphabet[((data[i + 2] >>> 6) & 0x3) | ((data[i + 1] << 2) & 0x3f)];
            out[j++] = alphabet[(data[i + 2]) & 0x3f];
            i += 3;
        }

        // With two bytes left, the third character uses only the low bits of the second byte and
        // the fourth is alphabet[0] padding.
        if (i < data.length - 1) {
            out[j++] = alphabet[(data[i] >>> 2) & 0x3f];
            out[j++] = alphabet[((data[i + 1] >>> 4) & 0xf) | ((data[i] << 4) & 0x3f)];
            out[j++] = alphabet[((data[i + 1] << 2) & 0x3f)];
            out[j++] = alphabet[0];
        } else if (i < data.length) {
            out[j++] = alphabet[(data[i] >>> 2) & 0x3f];
            out[j++] = alphabet[((data[i]) << 4) & 0x3f];
            out[j++] = alphabet[0];
            out[j++] = alphabet[0];
        }

        for (int k = 0; k < blockEnd.length; k++) {
            out[j++] = blockEnd[k];
        }

        // Guards the size formula above: any mismatch between the precomputed length and the
        // characters written raises an Error.
        if (j != out.length) {
            throw new Error(strings[2] + out.length + strings[1] + j + strings[3]);
        }

        return out;
    }

    @Override
    public byte[] decode(char[] encoded) {
        if (encoded == null) {
            return null;
        }
        // Upper bound, since every four characters yield at most three bytes; the result is
        // trimmed to p at the end.
        byte[] out = new byte[(encoded.length / 4) * 3];

        int p = 0, j, i = 0;
        while (i < encoded.length) {
            // j is the output position where this line's bytes end, taken from the line's length
            // character.
            j = p + decodeTable[encoded[i++]];
            // Decodes whole groups only while at least three bytes remain for the line.
            while (p + 2 < j) {
                byte v1 = decodeTable[encoded[i]];
                byte v2 = decodeTable[encoded[i + 1]];
                byte v3 = decodeTable[encoded[i + 2]];
                byte v4 = decodeTable[encoded[i + 3]];

                out[p++] = (byte) ((v1 << 2) & 0xff | (v2 >>> 4) & 0x3);
                out[p++] = (byte) ((v2 << 4) & 0xff | (v3 >>> 2) & 0xf);
                out[p++] = (byte) ((v3 << 6) & 0xff | v4 & 0x3f);
                i += 4;
            }

            // The one or two bytes of a final partial group are taken without advancing i; the
            // skip loop below discards those characters.
            if (p < j) {
                byte v1 = decodeTable[encoded[i]];
                byte v2 = decodeTable[encoded[i + 1]];
                out[p++] = (byte) ((v1 << 2) & 0xff | (v2 >>> 4) & 0x3);
            }
            if (p < j) {
                byte v2 = decodeTable[encoded[i + 1]];
                byte v3 = decodeTable[encoded[i + 2]];
                out[p++] = (byte) ((v2 << 4) & 0xff | (v3 >>> 2) & 0xf);
            }

            // skip the rest of the line
            while (i < encoded.length && encoded[i] != 10 && encoded[i] != 13) {
                i++;
            }
            // skip line breaks
            while (i < encoded.length && (encoded[i] == 10 || encoded[i] == 13)) {
                i++;
            }
        }

        byte[] result = new byte[p];
        System.arraycopy(out, 0, result, 0, p);

        return result;
    }

    /**
     * Generic constructor
     */
    public Uuencode() {
    }

    private final static String[] strings;

    static {
        strings = new String[]{
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString("")
        };

        // Maps six-bit values 0 to 63 onto characters 32 to 95.
        alphabet = new char[64];
        for (int i = 0; i < alphabet.length; i++) {
            alphabet[i] = (char) (i + 32);
        }

        // Inverse of alphabet; characters outside 32 to 95 stay mapped to 0.
        decodeTable = new byte[128];
        for (int i = 0; i < alphabet.length; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * XORs each character with a key chosen by its position modulo five and returns the interned
     * result.
     */
    private static String decodeString(String str) {
        char[] ar = str.toCharArray();
        for (int i = 0; i < ar.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 40;
                    break;
            }
            ar[i] = (char) (ar[i] ^ key);
        }
        return new String(ar).intern();
    }
}
