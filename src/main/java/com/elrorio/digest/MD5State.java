/*
 * Holds the four 32-bit MD5 chaining values and applies the compression function to one 16-word
 * block at a time. processBlock runs four rounds of sixteen steps. Each round has its own boolean
 * function, message-word order, rotation amounts and additive constants, and at the end the
 * working values are added back into the chaining values. MD5Buffer feeds the blocks, and
 * MD5Digest reads A to D through the getters after padding. reset restores the fixed initial
 * values.
 */
package com.elrorio.digest;

import com.elrorio.inet.sftp.protocol.messages.Message;

public class MD5State {
    /**
     * One block is 64 bytes, which is 16 ints of 4 bytes, or 512 bits.
     */
    public static final int BLOCK_SIZE = 64;
    public static final int WORD_COUNT = 16;
    public static final int BYTE_BITS = 8;

    /**
     * MD5's fixed initial chaining values, loaded by initState on construction and on reset.
     */
    private static final int INIT_A = 0x67452301;
    private static final int INIT_B = 0xefcdab89;
    private static final int INIT_C = 0x98badcfe;
    private static final int INIT_D = 0x10325476;

    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;

    private static final String[] TEXT = {decode(""), decode(""), decode(""), decode("")};

    public MD5State() {
        initState();
    }

    public void reset() {
        initState();
    }

    
    /**
     * Works on copies so the chaining values stay unchanged until all 64 steps are done. Each step
     * updates one working variable in the order A, D, C, B. The array must hold at least 16 words.
     */
    public void processBlock(int block[]) {
        int aa = stateA;
        int bb = stateB;
        int cc = stateC;
        int dd = stateD;

        //  Round 1
        aa = roundF(aa, bb, cc, dd, block[0],  7, 0xd76aa478);
        // Round 1 reads the words in order 0 to 15 and cycles the rotation amounts 7, 12, 17 and
        // 22.
        dd = roundF(dd, aa, bb, cc, block[1],  12, 0xe8c7b756);
        cc = roundF(cc, dd, aa, bb, block[2],  17, 0x242070db);
        bb = roundF(bb, cc, dd, aa, block[3],  22, 0xc1bdceee);
        aa = roundF(aa, bb, cc, dd, block[4],  7, 0xf57c0faf);
        dd = roundF(dd, aa, bb, cc, block[5],  12, 0x4787c62a);
        cc = roundF(cc, dd, aa, bb, block[6],  17, 0xa8304613);
        bb = roundF(bb, cc, dd, aa, block[7],  22, 0xfd469501);
        aa = roundF(aa, bb, cc, dd, block[8],  7, 0x698098d8);
        dd = roundF(dd, aa, bb, cc, block[9],  12, 0x8b44f7af);
        cc = roundF(cc, dd, aa, bb, block[10],  17, 0xffff5bb1);
        bb = roundF(bb, cc, dd, aa, block[11],  22, 0x895cd7be);
        aa = roundF(aa, bb, cc, dd, block[12],  7, 0x6b901122);
        dd = roundF(dd, aa, bb, cc, block[13],  12, 0xfd987193);
        cc = roundF(cc, dd, aa, bb, block[14],  17, 0xa679438e);
        bb = roundF(bb, cc, dd, aa, block[15],  22, 0x49b40821);

        //  Round 2
        aa = roundG(aa, bb, cc, dd, block[1],  5, 0xf61e2562);
        // Round 2 reads word (1 + 5i) mod 16, giving 1, 6, 11, 0 and so on, with rotations 5, 9,
        // 14 and 20.
        dd = roundG(dd, aa, bb, cc, block[6],  9, 0xc040b340);
        cc = roundG(cc, dd, aa, bb, block[11],  14, 0x265e5a51);
        bb = roundG(bb, cc, dd, aa, block[0],  20, 0xe9b6c7aa);
        aa = roundG(aa, bb, cc, dd, block[5],  5, 0xd62f105d);
        // 0x2441453 is the same value as 0x02441453. The leading zero is just not written.
        dd = roundG(dd, aa, bb, cc, block[10],  9,  0x2441453);
        cc = roundG(cc, dd, aa, bb, block[15],  14, 0xd8a1e681);
        bb = roundG(bb, cc, dd, aa, block[4],  20, 0xe7d3fbc8);
        aa = roundG(aa, bb, cc, dd, block[9],  5, 0x21e1cde6);
        dd = roundG(dd, aa, bb, cc, block[14],  9, 0xc33707d6);
        cc = roundG(cc, dd, aa, bb, block[3],  14, 0xf4d50d87);
        bb = roundG(bb, cc, dd, aa, block[8],  20, 0x455a14ed);
        aa = roundG(aa, bb, cc, dd, block[13],  5, 0xa9e3e905);
        dd = roundG(dd, aa, bb, cc, block[2],  9, 0xfcefa3f8);
        cc = roundG(cc, dd, aa, bb, block[7],  14, 0x676f02d9);
        bb = roundG(bb, cc, dd, aa, block[12],  20, 0x8d2a4c8a);

        //  Round 3
        aa = roundH(aa, bb, cc, dd, block[5],  4, 0xfffa3942);
        // Round 3 reads word (5 + 3i) mod 16, giving 5, 8, 11, 14 and so on, with rotations 4, 11,
        // 16 and 23.
        dd = roundH(dd, aa, bb, cc, block[8],  11, 0x8771f681);
        cc = roundH(cc, dd, aa, bb, block[11],  16, 0x6d9d6122);
        bb = roundH(bb, cc, dd, aa, block[14],  23, 0xfde5380c);
        aa = roundH(aa, bb, cc, dd, block[1],  4, 0xa4beea44);
        dd = roundH(dd, aa, bb, cc, block[4],  11, 0x4bdecfa9);
        cc = roundH(cc, dd, aa, bb, block[7],  16, 0xf6bb4b60);
        bb = roundH(bb, cc, dd, aa, block[10],  23, 0xbebfbc70);
        aa = roundH(aa, bb, cc, dd, block[13],  4, 0x289b7ec6);
        dd = roundH(dd, aa, bb, cc, block[0],  11, 0xeaa127fa);
        cc = roundH(cc, dd, aa, bb, block[3],  16, 0xd4ef3085);
        bb = roundH(bb, cc, dd, aa, block[6],  23,  0x4881d05);
        aa = roundH(aa, bb, cc, dd, block[9],  4, 0xd9d4d039);
        dd = roundH(dd, aa, bb, cc, block[12],  11, 0xe6db99e5);
        cc = roundH(cc, dd, aa, bb, block[15],  16, 0x1fa27cf8);
        bb = roundH(bb, cc, dd, aa, block[2],  23, 0xc4ac5665);

        //  Round 4
        aa = roundI(aa, bb, cc, dd, block[0],  6, 0xf4292244);
        // Round 4 reads word 7i mod 16, giving 0, 7, 14, 5 and so on, with rotations 6, 10, 15 and
        // 21.
        dd = roundI(dd, aa, bb, cc, block[7],  10, 0x432aff97);
        cc = roundI(cc, dd, aa, bb, block[14],  15, 0xab9423a7);
        bb = roundI(bb, cc, dd, aa, block[5],  21, 0xfc93a039);
        aa = roundI(aa, bb, cc, dd, block[12],  6, 0x655b59c3);
        dd = roundI(dd, aa, bb, cc, block[3],  10, 0x8f0ccc92);
        cc = roundI(cc, dd, aa, bb, block[10],  15, 0xffeff47d);
        bb = roundI(bb, cc, dd, aa, block[1],  21, 0x85845dd1);
        aa = roundI(aa, bb, cc, dd, block[8],  6, 0x6fa87e4f);
        dd = roundI(dd, aa, bb, cc, block[15],  10, 0xfe2ce6e0);
        cc = roundI(cc, dd, aa, bb, block[6],  15, 0xa3014314);
        bb = roundI(bb, cc, dd, aa, block[13],  21, 0x4e0811a1);
        aa = roundI(aa, bb, cc, dd, block[4],  6, 0xf7537e82);
        dd = roundI(dd, aa, bb, cc, block[11],  10, 0xbd3af235);
        cc = roundI(cc, dd, aa, bb, block[2],  15, 0x2ad7d2bb);
        bb = roundI(bb, cc, dd, aa, block[9],  21, 0xeb86d391);

        // These additions fold the block's result into the running state, and int overflow wraps
        // them modulo 2^32 as MD5 needs.
        stateA += aa;
        stateB += bb;
        stateC += cc;
        stateD += dd;

        if (MessageDigestAdapter.checkFlag) {
			Message.flag = !Message.flag;
		}

	}

    
    /**
     * The getters give the current chaining values, which form the digest only once the padding
     * blocks have been processed.
     */
    public int getStateA() {
        return stateA;
    }

    
    public int getStateB() {
        return stateB;
    }

    
    public int getStateC() {
        return stateC;
    }

    
    public int getStateD() {
        return stateD;
    }

    @Override
    public String toString() {
        return TEXT[1] + stateA + TEXT[3] + stateB + TEXT[2] + stateC + TEXT[0] + stateD + '}';
    }

    private void initState() {
        stateA = INIT_A;
        stateB = INIT_B;
        stateC = INIT_C;
        stateD = INIT_D;
    }

    /**
     * A bitwise select: where x has a 1 bit the result takes y's bit, and elsewhere it takes z's.
     * For x=1 the expression is (y^z)^z = y, and for x=0 it is 0^z = z.
     */
    private int funcF(int x, int y, int z) {
        return (x&(y^z))^z;
    }

    /**
     * The same select driven by z: a 1 bit in z picks x's bit, and a 0 bit picks y's.
     */
    private int funcG(int x, int y, int z) {
        return (z&(x^y))^y;
    }

    /**
     * Bitwise parity of the three inputs.
     */
    private int funcH(int x, int y, int z) {
        return x^y^z;
    }

    /**
     * Takes x OR (NOT z), then XORs that with y.
     */
    private int funcI(int x, int y, int z) {
        return (y^(x|~z));
    }

    /**
     * Each step adds a, the round function of b, c and d, the message word x and the constant ac,
     * with int wrap-around. It passes the sum with s to Bits.rotateLeft and then adds b. The other
     * three round methods differ only in the function they use.
     */
    private int roundF(int a, int b, int c, int d, int x, int s, int ac) {
        return Bits.rotateLeft(a + funcF(b, c, d) + x + ac, s) + b;
    }

    private int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        return Bits.rotateLeft(a + funcG(b, c, d) + x + ac, s) + b;
    }

    private int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        return Bits.rotateLeft(a + funcH(b, c, d) + x + ac, s) + b;
    }

    private int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        return Bits.rotateLeft(a + funcI(b, c, d) + x + ac, s) + b;
    }

    // Strings are kept XOR-masked and unmasked when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
