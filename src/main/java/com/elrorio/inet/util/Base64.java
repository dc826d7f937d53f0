package com.elrorio.inet.util;

public class Base64 implements Codec
{
    int lineLength = 72;

    private static final String[] strings = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    } ;

    public char[] encode(byte[] data) {
        char[] encoded = new char[ ((data.length + 2) / 3) * 6 ];
        int bytesDone = 0;
        int out = 0;
        for (int in = 0; in < data.length; ) {
            // first byte
            boolean two = false, three = false;
            int val = (0xFF & (int) data[in++]) << 8;

            // second byte
            if (in < data.length) {
                val |= 0xFF & (int) data[in];
                two = true;
            }
            in++;
            val <<= 8;

            // third byte
            if (in < data.length) {
                val |= 0xFF & (int) data[in];
                three = true;
            }
            in++;

            // write to output
            encoded[out+3] = alphabet[ three ? (val & 0x3F) : 64];
            val >>= 6;
            encoded[out+2] = alphabet[ two ? (val & 0x3F) : 64];
            val >>= 6;
            encoded[out+1] = alphabet[val & 0x3F];
            val >>= 6;
            encoded[out+0] = alphabet[val & 0x3F];

            bytesDone += 4;
            if (bytesDone == lineLength) {
                encoded[out+4] = 0x0D;  // 13
                encoded[out+5] = 0x0A;  // 10
                out += 2;
                bytesDone = 0;
            }
            out += 4;
        }

        char[] finalOut = new char[out];
        System.arraycopy(encoded, 0, finalOut, 0, out);
        return ( finalOut );
    }

    public byte[] decode(char[] orig) {
        int count = orig.length;
        for (int i=0; i < orig.length; i++) {
            if (orig[i] > 255) {
                count--;
            } else
            if (decodeTable[orig[i]] < 0) {
                count--;
            }
        }
        int end = (count / 4) * 3;
        end += count % 4 == 3 ? 2 : 0;
        end += count % 4 == 2 ? 1 : 0;
        byte result[] = new byte[end];
        int acc = 0;
        int bits = 0;
        int out = 0;
        for (int in = 0; in < orig.length; in++) {
            int decode = orig[in] <= 255 ? decodeTable[orig[in]] : -1;
            if (decode >= 0) {
                acc = (acc << 6) | decode;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    result[out++] = (byte) ((acc >> bits) & 0xFF);
                }
            }
        }
        if (out != result.length) {
            throw new Error(strings[1] + out + strings[0] + result.length + "");
        }
        return ( result );
    }

    // Maps a byte integer [0..63] to its
    // canonical base 64 character
    private static char[] alphabet = xorToString(xorToChars("")).toCharArray();

    // Used when decoding base 64.  Maps a character to its
    // 6 bit group.
    private static byte[] decodeTable = new byte[256];

    // Static initializer for decodeTable. This maps characters to their
    // 6 bit values.
    static {

        // All items are initialized to -1, so that when we decode
        // we can tell if we got a good value.
        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }
        // [42, 47] maps to { '+', 0, 0, '/' }
        // The only important ones are '+' and '/'
        // [48, 57] maps to the digits
        // [65, 90] maps to 'A' to 'Z'
        // [97, 122] maps to 'a' to 'z'
        // The rest are filler.

        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (26 + i - 'a');
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (52 + i - '0');
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }

    /**
     * Sets the lineLength for encoding base 64.
     */
    public void setLineLength(int len) {
        lineLength = len;
    }

    /**
     * Gets the lineLength for encoding base 64.
     */
    public int getLineLength() {
        return ( lineLength );
    }

    private static char[] xorToChars(String xorStr) {
        char[] chars = xorStr.toCharArray();
        if(chars.length < 2)
            chars[0] ^= '{';
        return chars;
    }

    private static String xorToString(char[] chars) {
        char[] target = chars;
        int length = chars.length;

        for(int i = 0; length > i; ++i) {
            target[i] = (char)(target[i] ^ "y,Ow{".charAt(i % 5));
        }
        return (new String(target)).intern();
    }

}
