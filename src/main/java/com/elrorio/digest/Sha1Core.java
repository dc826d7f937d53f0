/*
 * Holds the five 32-bit SHA-1 chaining values and advances them with processBlock, the compression
 * step for one block that has already been unpacked into words. The caller supplies an array whose
 * first BLOCK_WORDS entries hold the block. processBlock fills the rest of the schedule in place,
 * runs one round per array entry, and adds the results back into h0..h4. reset restores the
 * initial constants so a new message can start. The getters expose the chaining values once the
 * final padded block has been processed.
 */
package com.elrorio.digest;

public class Sha1Core {

    public static final int BLOCK_SIZE = 64;
    /**
     * 64 / 4 = 16 words per block.
     */
    public static final int BLOCK_WORDS = BLOCK_SIZE / 4;
    public static final int SCHEDULE_LENGTH = 80;
    /**
     * Bytes reserved at the end of the final block for the message length.
     */
    public static final int LENGTH_FIELD_SIZE = 8;

    private static final int H0_INIT = 0x67452301;
    private static final int H1_INIT = 0xEFCDAB89;
    private static final int H2_INIT = 0x98BADCFE;
    private static final int H3_INIT = 0x10325476;
    private static final int H4_INIT = 0xC3D2E1F0;

    private static final int K0 = 0x5A827999;
    private static final int K1 = 0x6ED9EBA1;
    private static final int K2 = 0x8F1BBCDC;
    private static final int K3 = 0xCA62C1D6;

    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;

    private static final String[] STRINGS = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public Sha1Core() {
        initState();
    }

    public void reset() {
        initState();
    }

    public void processBlock(int[] block) {
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        // The round count follows block.length, so the array must hold SCHEDULE_LENGTH (80)
        // entries for the full compression.
        for (int i = 0; i < block.length; i++) {
            if (i >= BLOCK_WORDS) {
                // From word 16 on, each entry is built from earlier schedule words and rotated
                // left by one, overwriting the caller's array; for example, word 16 combines words
                // 13, 8, 2 and 0.
                int value = block[i-3] ^ block[i-8] ^ block[i-14] ^ block[i-16];
                block[i] = Bits.rotateLeft(value, 1);
            }
            int temp;
            // Each group of 20 rounds uses its own boolean function and constant, and int addition
            // wraps modulo 2^32 as the algorithm requires.
            if (i < 20)
                temp = Bits.rotateLeft(a, 5) + ch(b, c, d) + e + block[i] + K0;
            else if (i < 40)
                temp = Bits.rotateLeft(a, 5) + parity(b, c, d) + e + block[i] + K1;
            else if (i < 60)
                temp = Bits.rotateLeft(a, 5) + majority(b, c, d) + e + block[i] + K2;
            else
                temp = Bits.rotateLeft(a, 5) + parityRound4(b, c, d) + e + block[i] + K3;

            // Shift the five working values along one place, with b rotated by 30 as it moves into
            // c.
            e = d;
            d = c;
            c = Bits.rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        // Adding the working values back into the chaining values carries each block's effect
        // forward to the next call.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
    }

    public int getH0() {
        return h0;
    }

    public int getH1() {
        return h1;
    }

    public int getH2() {
        return h2;
    }

    public int getH3() {
        return h3;
    }

    public int getH4() {
        return h4;
    }

    @Override
    public String toString() {
        return STRINGS[3] +
               h0 +
               STRINGS[1] +
               h1 +
               STRINGS[0] +
               h2 +
               STRINGS[4] +
               h3 +
               STRINGS[2] +
               h4 +
               '}';
    }

    private void initState() {
        h0 = H0_INIT;
        h1 = H1_INIT;
        h2 = H2_INIT;
        h3 = H3_INIT;
        h4 = H4_INIT;
    }

    private int ch(int x, int y, int z) {
        // Per bit, this chooses y where x is 1 and z where x is 0; z ^ (x & (y ^ z)) equals (x &
        // y) | (~x & z) but needs fewer operations.
        return z ^ x & (y ^ z);
    }

    private int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private int majority(int x, int y, int z) {
        // Per bit, the result is 1 when at least two of the three inputs are 1.
        return (x & y) | (x & z) | (y & z);
    }

    private int parityRound4(int x, int y, int z) {
        // Rounds 60..79 reuse the same exclusive-or as rounds 20..39.
        return x ^ y ^ z;
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
