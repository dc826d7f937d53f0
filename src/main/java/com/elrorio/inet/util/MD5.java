/*
 * Computes MD5 digests, and HMAC-MD5 when a key is given, entirely inside the constructor. The
 * result is left in four int state fields, which getHash renders as 32 lowercase hex characters.
 * Each digest is the pair padAndSplit then processBlocks: the first resets the state and turns the
 * input into padded little-endian words, and the second runs the four 16-step rounds over each
 * 64-byte block. The keyed constructors run that pair several times on shared fields. Between runs
 * they read each intermediate digest back through getHash and fromHexString before building the
 * next block. Most loops also read TimedSocket.disabled and leave after one pass when it is set.
 */
package com.elrorio.inet.util;

public class MD5 {
    /**
     * stateA to stateD hold the running chaining values; after the last processBlocks they are the
     * digest that toString prints, A first.
     */
    int stateA;
    int stateB;
    int stateC;
    int stateD;
    /**
     * The padded input as little-endian 32-bit words, filled by padAndSplit and read by the round
     * methods.
     */
    int[] words;
    /**
     * Length of words; always a multiple of 16 because padAndSplit pads to a multiple of 64 bytes,
     * so processBlocks sees wordCount / 16 whole blocks.
     */
    int wordCount;
    /**
     * Key bytes are XORed with 54 (0x36) for the inner block and with 92 (0x5C) for the outer
     * block, HMAC's two pad values; every constructor sets both before any hashing.
     */
    byte innerPadByte;
    byte outerPadByte;
    /**
     * The key as HMAC uses it: its first 64 bytes are the key, or the key's 16-byte digest when
     * the key is longer than 64 bytes, followed by zeros.
     */
    byte[] keyBlock;
    /**
     * In the two-String constructor this holds the message's bytes, not the key's.
     */
    byte[] keyBytes;
    /**
     * 64 key-derived bytes followed by the whole message; its digest is the inner hash.
     */
    byte[] innerBlock;
    /**
     * The inner hash as 16 bytes, copied out because the next padAndSplit resets the state it came
     * from.
     */
    byte[] digest;
    /**
     * 64 key-derived bytes plus the 16-byte inner hash, so always 80 bytes.
     */
    byte[] outerBlock;

    /**
     * Message texts for the two IllegalArgumentExceptions in hex parsing: index 0 is used by
     * hexDigitValue and index 1 by fromHexString.
     */
    private static final String[] errorMessages;

    static {
        // Each character j of each string is XORed with one of five keys chosen by j % 5, so the
        // key cycle repeats every five characters; the result is interned and stored at the same
        // index.
        String[] encrypted = { "", "" };
        String[] decoded = new String[encrypted.length];
        for (int i = 0; i < encrypted.length; i++) {
            char[] data = encrypted[i].toCharArray();
            for (int j = 0; j < data.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 8;
                        break;
                }
                data[j] = (char) (data[j] ^ key);
            }
            decoded[i] = new String(data).intern();
        }
        errorMessages = decoded;
    }

    /**
     * Plain MD5 of s, taking only the low 8 bits of each char, so a character above U+00FF loses
     * its high byte (U+0101 is hashed as 0x01); read the result with getHash.
     */
    public MD5(String s) {
        boolean log = TimedSocket.disabled;

        this.innerPadByte = 54;
        this.outerPadByte = 92;

        byte[] io = new byte[s.length()];

        int index = 0;
        while (index < s.length()) {
            io[index] = (byte) (s.charAt(index) & 0xFF);
            index++;
            if (log) {
                return;
            }
        }
        // padAndSplit must come first: it resets the state and builds words, which processBlocks
        // then consumes.
        padAndSplit(io);
        processBlocks();
    }

    /**
     * Plain MD5 of the bytes as given, using the same two-step order as the String constructor.
     */
    public MD5(byte[] io) {
        this.innerPadByte = 54;
        this.outerPadByte = 92;
        padAndSplit(io);
        processBlocks();
    }

    /**
     * HMAC-MD5 of the message {@code s} with {@code key}; a null key gives a plain MD5.
     */
    public MD5(String s, String key) {
        // HMAC is built as MD5 of (key block XOR 0x36, then message), then MD5 of (key block XOR
        // 0x5C, then that inner digest); the last processBlocks leaves the HMAC in the state
        // fields. Key and message characters are both cut to their low 8 bits.
        boolean log = TimedSocket.disabled;

        this.innerPadByte = 54;
        this.outerPadByte = 92;
        // The message's bytes go into keyBytes; innerBlock is sized for the 64-byte key part plus
        // the message.
        this.keyBytes = new byte[s.length()];
        this.innerBlock = new byte[64 + s.length()];

        int index = 0;
        while (true) {
            if (index < s.length()) {
                this.keyBytes[index] = (byte) (s.charAt(index) & 0xFF);
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            // The message is fully copied by now; with a null key it is hashed on its own and the
            // constructor ends, leaving keyBlock, digest and outerBlock null.
            if (key == null) {
                padAndSplit(this.keyBytes);
                processBlocks();
                return;
            }
            break;
        }

        // keyBlock has at least 64 bytes; a longer key gets an array of its own length so every
        // character fits before hashing. Example: a 10-char key gives 64 bytes, a 100-char key
        // gives 100.
        int blockLength = key.length();
        if (!log) {
            blockLength = blockLength > 64 ? key.length() : 64;
        }
        this.keyBlock = new byte[blockLength];

        if (!log) {
            if (key.length() > 64) {
                // Keys longer than a block are replaced by their digest
                for (int n = 0; n < key.length(); n++) {
                    this.keyBlock[n] = (byte) (key.charAt(n) & 0xFF);
                }
                padAndSplit(this.keyBlock);
                processBlocks();
                // getHash renders the key's digest as 32 hex characters and fromHexString turns
                // them back into 16 bytes, which overwrite keyBlock[0..15]. The next padAndSplit
                // resets the state, so this digest does not carry into the message hash.
                byte[] keyHash = fromHexString(getHash());
                for (int n = 0; n < keyHash.length; n++) {
                    this.keyBlock[n] = keyHash[n];
                }
            } else {
                for (int n = 0; n < key.length(); n++) {
                    this.keyBlock[n] = (byte) (key.charAt(n) & 0xFF);
                }
            }
        }

        // keyLength marks where zero fill starts: after the key, or after the 16-byte digest for a
        // long key. Example: for a 100-char key, bytes 16..63 are zeroed; bytes 64..99 stay but
        // only the first 64 are used below.
        int keyLength = key.length();
        if (!log && key.length() > 64) {
            keyLength = 16;
        }

        index = keyLength;
        while (true) {
            if (index < 64) {
                this.keyBlock[index] = 0;
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            index = 0;
            break;
        }

        // Only the first 64 bytes of keyBlock enter the inner block; for example, key byte 0x61
        // XOR 0x36 gives 0x57.
        while (true) {
            if (index < 64) {
                this.innerBlock[index] = (byte) (this.keyBlock[index] ^ this.innerPadByte);
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            // The message copy starts at 64, right after the key part.
            index = 64;
            break;
        }

        int messageIndex = 0;
        while (true) {
            if (messageIndex < this.keyBytes.length) {
                this.innerBlock[index] = this.keyBytes[messageIndex];
                index++;
                messageIndex++;
                if (log) {
                    break;
                }
                continue;
            }
            // Inner hash over the padded key bytes followed by the message; its 16 bytes are saved
            // in digest before the state is reused.
            padAndSplit(this.innerBlock);
            processBlocks();
            this.digest = new byte[16];
            this.digest = fromHexString(getHash());
            this.outerBlock = new byte[80];
            break;
        }

        int outerIndex = 0;
        while (true) {
            if (outerIndex < 64) {
                // The same 64 key bytes, now XORed with 0x5C; for example, 0x61 becomes 0x3D.
                this.outerBlock[outerIndex] = (byte) (this.keyBlock[outerIndex] ^ this.outerPadByte);
                outerIndex++;
                if (log) {
                    break;
                }
                continue;
            }
            outerIndex = 64;
            break;
        }

        // Bytes 64..79 receive the inner digest, filling the 80-byte outer block exactly.
        int digestIndex = 0;
        while (outerIndex < 80) {
            this.outerBlock[outerIndex] = this.digest[digestIndex];
            outerIndex++;
            digestIndex++;
            if (log) {
                return;
            }
        }
        // Hashing the outer block gives the final HMAC; 80 bytes pad to two blocks (80 % 64 = 16,
        // which is below 56, so 48 padding bytes make 128).
        padAndSplit(this.outerBlock);
        processBlocks();
    }

    /**
     * HMAC-MD5 of the message {@code x} with {@code key}; a null or empty key gives a plain MD5.
     */
    public MD5(byte[] x, byte[] key) {
        // Same HMAC construction over raw bytes; here the message bytes go straight into
        // innerBlock, and a long key is hashed directly from the key array.
        boolean log = TimedSocket.disabled;

        this.innerPadByte = 54;
        this.outerPadByte = 92;
        this.keyBytes = new byte[x.length];
        this.innerBlock = new byte[64 + x.length];

        // A null key (checked first) or an empty key gives the plain MD5 of x and ends the
        // constructor.
        if (!log && key == null) {
            padAndSplit(x);
            processBlocks();
            return;
        }
        if (key.length == 0) {
            padAndSplit(x);
            processBlocks();
            return;
        }

        // As in the String version, keyBlock has at least 64 bytes, or the key's length when that
        // is longer.
        int blockLength = key.length;
        if (!log) {
            blockLength = blockLength > 64 ? key.length : 64;
        }
        this.keyBlock = new byte[blockLength];

        if (!log) {
            if (key.length > 64) {
                // Keys longer than a block are replaced by their digest
                padAndSplit(key);
                processBlocks();
                // The key's 16-byte digest replaces the first 16 bytes of keyBlock; the rest is
                // zeroed below.
                byte[] keyHash = fromHexString(getHash());
                for (int n = 0; n < keyHash.length; n++) {
                    this.keyBlock[n] = keyHash[n];
                }
            } else {
                for (int n = 0; n < key.length; n++) {
                    // Masking with 0xFF and casting back to byte leaves each key byte unchanged.
                    this.keyBlock[n] = (byte) (key[n] & 0xFF);
                }
            }
        }

        // Zero fill starts after the key, or after the 16-byte digest of a key longer than 64
        // bytes.
        int keyLength = key.length;
        if (!log && key.length > 64) {
            keyLength = 16;
        }

        int index = keyLength;
        while (true) {
            if (index < 64) {
                this.keyBlock[index] = 0;
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            index = 0;
            break;
        }

        while (true) {
            if (index < 64) {
                this.innerBlock[index] = (byte) (this.keyBlock[index] ^ this.innerPadByte);
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            index = 64;
            break;
        }

        // x is copied in starting at 64, after the XORed key bytes.
        int messageIndex = 0;
        while (true) {
            if (messageIndex < x.length) {
                this.innerBlock[index] = x[messageIndex];
                index++;
                messageIndex++;
                if (log) {
                    break;
                }
                continue;
            }
            // Inner hash; its bytes are kept in digest because the next padAndSplit resets the
            // state.
            padAndSplit(this.innerBlock);
            processBlocks();
            this.digest = new byte[16];
            this.digest = fromHexString(getHash());
            this.outerBlock = new byte[80];
            break;
        }

        int outerIndex = 0;
        while (true) {
            if (outerIndex < 64) {
                // The outer block starts with the key bytes XORed with 0x5C.
                this.outerBlock[outerIndex] = (byte) (this.keyBlock[outerIndex] ^ this.outerPadByte);
                outerIndex++;
                if (log) {
                    break;
                }
                continue;
            }
            outerIndex = 64;
            break;
        }

        int digestIndex = 0;
        while (outerIndex < 80) {
            this.outerBlock[outerIndex] = this.digest[digestIndex];
            outerIndex++;
            digestIndex++;
            if (log) {
                return;
            }
        }
        // Hashing key part plus inner digest leaves the HMAC in the state fields.
        padAndSplit(this.outerBlock);
        processBlocks();
    }

    /**
     * Parses pairs of hex digits into bytes, high nibble first: "0aFF" gives {10, -1}. An odd
     * length throws before any parsing, and an empty string gives an empty array. Here it turns
     * getHash output back into 16 bytes.
     */
    public byte[] fromHexString(String s) {
        boolean log = TimedSocket.disabled;

        int length = s.length();
        int size = length & 0x1;
        if (!log) {
            if (size != 0) {
                throw new IllegalArgumentException(errorMessages[1]);
            }
            size = length / 2;
        }

        byte[] io = new byte[size];

        int i = 0;
        int j = 0;
        while (i < length) {
            int high = hexDigitValue(s.charAt(i));
            int low = hexDigitValue(s.charAt(i + 1));
            if (log) {
                return io;
            }
            io[j] = (byte) (high << 4 | low);
            i += 2;
            j++;
        }
        return io;
    }

    /**
     * Value 0..15 of one hex digit in either case, so 'b' and 'B' both give 11; any other char
     * throws with that char appended to the message.
     */
    private static int hexDigitValue(char c) {
        boolean log = TimedSocket.disabled;

        if (!log) {
            if (('0' <= c) && (c <= '9')) {
                return c - '0';
            }
            if (('a' <= c) && (c <= 'f')) {
                return c - 'a' + 10;
            }
            if (('A' <= c) && (c <= 'F')) {
                return c - 'A' + 10;
            }
            throw new IllegalArgumentException(errorMessages[0] + c);
        }
        return '0' + c;
    }

    /**
     * Bitwise select: each result bit comes from y where x has a 1 and from z where x has a 0; x ^
     * 0xFFFFFFFF is ~x.
     */
    private static int auxiliaryF(int x, int y, int z) {
        return (x & y | (x ^ 0xFFFFFFFF) & z);
    }

    /**
     * Bitwise select by z: bits come from x where z has a 1 and from y where z has a 0.
     */
    private static int auxiliaryG(int x, int y, int z) {
        return (x & z | y & (z ^ 0xFFFFFFFF));
    }

    /**
     * Bitwise parity of the three inputs.
     */
    private static int auxiliaryH(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * y XOR (x OR NOT z); ^ binds tighter than |, so the XOR with all ones applies to z alone.
     */
    private static int auxiliaryI(int x, int y, int z) {
        return y ^ (x | z ^ 0xFFFFFFFF);
    }

    /**
     * First 16 steps on block i, using words i*16+0..15 in order with rotations 7, 12, 17 and 22.
     * Each step adds F of the other three registers, one word and a constant, rotates, then adds
     * the next register, with targets cycling A, D, C, B. The constants are MD5's 32-bit step
     * constants written as signed ints: -680876936 + 2^32 = 0xd76aa478. Int overflow wraps modulo
     * 2^32, which is the arithmetic MD5 needs.
     */
    private void applyRoundF(int i) {
        this.stateA = (this.stateA +
                auxiliaryF(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16)] - 680876936);
        this.stateA = (rotateLeft(this.stateA, 7) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryF(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 1)] - 389564586);
        this.stateD = (rotateLeft(this.stateD, 12) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryF(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 2)] + 606105819);
        this.stateC = (rotateLeft(this.stateC, 17) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryF(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 3)] - 1044525330);
        this.stateB = (rotateLeft(this.stateB, 22) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryF(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 4)] - 176418897);
        this.stateA = (rotateLeft(this.stateA, 7) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryF(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 5)] + 1200080426);
        this.stateD = (rotateLeft(this.stateD, 12) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryF(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 6)] - 1473231341);
        this.stateC = (rotateLeft(this.stateC, 17) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryF(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 7)] - 45705983);
        this.stateB = (rotateLeft(this.stateB, 22) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryF(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 8)] + 1770035416);
        this.stateA = (rotateLeft(this.stateA, 7) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryF(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 9)] - 1958414417);
        this.stateD = (rotateLeft(this.stateD, 12) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryF(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 10)] - 42063);
        this.stateC = (rotateLeft(this.stateC, 17) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryF(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 11)] - 1990404162);
        this.stateB = (rotateLeft(this.stateB, 22) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryF(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 12)] + 1804603682);
        this.stateA = (rotateLeft(this.stateA, 7) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryF(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 13)] - 40341101);
        this.stateD = (rotateLeft(this.stateD, 12) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryF(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 14)] - 1502002290);
        this.stateC = (rotateLeft(this.stateC, 17) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryF(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 15)] + 1236535329);
        this.stateB = (rotateLeft(this.stateB, 22) + this.stateC);
    }

    /**
     * Second 16 steps, using G and rotations 5, 9, 14 and 20; step k reads word (5k + 1) mod 16,
     * giving 1, 6, 11, 0, 5 and so on.
     */
    private void applyRoundG(int i) {
        this.stateA = (this.stateA +
                auxiliaryG(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 1)] - 165796510);
        this.stateA = (rotateLeft(this.stateA, 5) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryG(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 6)] - 1069501632);
        this.stateD = (rotateLeft(this.stateD, 9) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryG(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 11)] + 643717713);
        this.stateC = (rotateLeft(this.stateC, 14) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryG(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16)] - 373897302);
        this.stateB = (rotateLeft(this.stateB, 20) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryG(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 5)] - 701558691);
        this.stateA = (rotateLeft(this.stateA, 5) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryG(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 10)] + 38016083);
        this.stateD = (rotateLeft(this.stateD, 9) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryG(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 15)] - 660478335);
        this.stateC = (rotateLeft(this.stateC, 14) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryG(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 4)] - 405537848);
        this.stateB = (rotateLeft(this.stateB, 20) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryG(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 9)] + 568446438);
        this.stateA = (rotateLeft(this.stateA, 5) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryG(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 14)] - 1019803690);
        this.stateD = (rotateLeft(this.stateD, 9) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryG(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 3)] - 187363961);
        this.stateC = (rotateLeft(this.stateC, 14) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryG(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 8)] + 1163531501);
        this.stateB = (rotateLeft(this.stateB, 20) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryG(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 13)] - 1444681467);
        this.stateA = (rotateLeft(this.stateA, 5) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryG(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 2)] - 51403784);
        this.stateD = (rotateLeft(this.stateD, 9) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryG(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 7)] + 1735328473);
        this.stateC = (rotateLeft(this.stateC, 14) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryG(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 12)] - 1926607734);
        this.stateB = (rotateLeft(this.stateB, 20) + this.stateC);
    }

    /**
     * Third 16 steps, using H and rotations 4, 11, 16 and 23; step k reads word (3k + 5) mod 16,
     * giving 5, 8, 11, 14, 1 and so on.
     */
    private void applyRoundH(int i) {
        this.stateA = (this.stateA +
                auxiliaryH(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 5)] - 378558);
        this.stateA = (rotateLeft(this.stateA, 4) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryH(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 8)] - 2022574463);
        this.stateD = (rotateLeft(this.stateD, 11) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryH(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 11)] + 1839030562);
        this.stateC = (rotateLeft(this.stateC, 16) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryH(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 14)] - 35309556);
        this.stateB = (rotateLeft(this.stateB, 23) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryH(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 1)] - 1530992060);
        this.stateA = (rotateLeft(this.stateA, 4) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryH(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 4)] + 1272893353);
        this.stateD = (rotateLeft(this.stateD, 11) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryH(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 7)] - 155497632);
        this.stateC = (rotateLeft(this.stateC, 16) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryH(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 10)] - 1094730640);
        this.stateB = (rotateLeft(this.stateB, 23) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryH(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 13)] + 681279174);
        this.stateA = (rotateLeft(this.stateA, 4) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryH(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16)] - 358537222);
        this.stateD = (rotateLeft(this.stateD, 11) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryH(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 3)] - 722521979);
        this.stateC = (rotateLeft(this.stateC, 16) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryH(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 6)] + 76029189);
        this.stateB = (rotateLeft(this.stateB, 23) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryH(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 9)] - 640364487);
        this.stateA = (rotateLeft(this.stateA, 4) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryH(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 12)] - 421815835);
        this.stateD = (rotateLeft(this.stateD, 11) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryH(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 15)] + 530742520);
        this.stateC = (rotateLeft(this.stateC, 16) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryH(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 2)] - 995338651);
        this.stateB = (rotateLeft(this.stateB, 23) + this.stateC);
    }

    private void applyRoundI(int i) {
        this.stateA = (this.stateA +
                auxiliaryI(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16)] - 198630844);
        this.stateA = (rotateLeft(this.stateA, 6) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryI(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 7)] + 1126891415);
        this.stateD = (rotateLeft(this.stateD, 10) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryI(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 14)] - 1416354905);
        this.stateC = (rotateLeft(this.stateC, 15) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryI(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 5)] - 57434055);
        this.stateB = (rotateLeft(this.stateB, 21) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryI(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 12)] + 1700485571);
        this.stateA = (rotateLeft(this.stateA, 6) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryI(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 3)] - 1894986606);
        this.stateD = (rotateLeft(this.stateD, 10) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryI(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 10)] - 1051523);
        this.stateC = (rotateLeft(this.stateC, 15) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryI(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 1)] - 2054922799);
        this.stateB = (rotateLeft(this.stateB, 21) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryI(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 8)] + 1873313359);
        this.stateA = (rotateLeft(this.stateA, 6) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryI(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 15)] - 30611744);
        this.stateD = (rotateLeft(this.stateD, 10) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryI(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 6)] - 1560198380);
        this.stateC = (rotateLeft(this.stateC, 15) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryI(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 13)] + 1309151649);
        this.stateB = (rotateLeft(this.stateB, 21) + this.stateC);
        this.stateA = (this.stateA +
                auxiliaryI(this.stateB, this.stateC, this.stateD) +
                this.words[(i * 16 + 4)] - 145523070);
        this.stateA = (rotateLeft(this.stateA, 6) + this.stateB);
        this.stateD = (this.stateD +
                auxiliaryI(this.stateA, this.stateB, this.stateC) +
                this.words[(i * 16 + 11)] - 1120210379);
        this.stateD = (rotateLeft(this.stateD, 10) + this.stateA);
        this.stateC = (this.stateC +
                auxiliaryI(this.stateD, this.stateA, this.stateB) +
                this.words[(i * 16 + 2)] + 718787259);
        this.stateC = (rotateLeft(this.stateC, 15) + this.stateD);
        this.stateB = (this.stateB +
                auxiliaryI(this.stateC, this.stateD, this.stateA) +
                this.words[(i * 16 + 9)] - 343485551);
        this.stateB = (rotateLeft(this.stateB, 21) + this.stateC);
    }

    /**
     * Pads the message to a multiple of 64 bytes, appends its bit length,
     * resets the state and splits the result into little-endian words.
     */
    private void padAndSplit(byte[] io) {
        // Example: a 3-byte input becomes 64 bytes, with byte 3 set to 0x80 and bytes 56..63
        // holding the bit count 24, least significant byte first.
        boolean log = TimedSocket.disabled;

        long bc = io.length * 8;

        int remainder = io.length % 64;
        int padLength;
        if (!log) {
            // Padding leaves room for the 0x80 byte and the 8-byte length: a remainder below 56
            // pads to the end of the current block, otherwise a whole extra block is added. A
            // 55-byte input pads 9 to 64; a 56-byte input pads 72 to 128; a 60-byte input pads 68
            // to 128.
            padLength = remainder < 56 ? 64 - remainder : 64 - remainder + 64;
        } else {
            padLength = remainder + 56;
        }

        int totalLength = io.length + padLength;
        byte[] t = new byte[totalLength];

        int index = 0;
        while (true) {
            if (index < io.length) {
                t[index] = io[index];
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            // The 0x80 marker (-128 as a byte) goes right after the message; the bytes up to the
            // length field are already zero because new Java arrays are zero-filled.
            t[io.length] = -128;
            break;
        }

        index = t.length + 1;
        while (true) {
            if (index < totalLength - 8) {
                t[index] = 0;
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            index = 0;
            break;
        }

        while (true) {
            if (index < 8) {
                // The bit length is written least significant byte first into the last 8 bytes.
                t[totalLength - 8 + index] = (byte) (int) (bc & 0xFF);
                bc >>= 8;
                index++;
                if (log) {
                    break;
                }
                continue;
            }
            // These are MD5's initial values 0x67452301, 0xefcdab89, 0x98badcfe and 0x10325476 as
            // signed ints. They are reset here so each padAndSplit starts a fresh digest, which
            // the keyed constructors rely on between hashes.
            this.stateA = 1732584193;
            this.stateB = -271733879;
            this.stateC = -1732584194;
            this.stateD = 271733878;
            this.wordCount = (totalLength / 4);
            this.words = new int[this.wordCount];
            break;
        }

        int i = 0;
        while (i < totalLength) {
            // Every 4 bytes form one little-endian word: bytes 01 02 03 04 give 0x04030201.
            // Masking with 0xFF stops sign extension, and + acts as | because the shifted parts
            // never overlap.
            this.words[(i / 4)] = ((t[i] & 0xFF) + ((t[(i + 1)] & 0xFF) << 8) + ((t[(i + 2)] & 0xFF) << 16)
                    + ((t[(i + 3)] & 0xFF) << 24));
            i += 4;
            if (log) {
                break;
            }
        }
    }

    /**
     * Joins the four registers as 8 hex chars each, giving 32 chars; a freshly reset state prints
     * "0123456789abcdeffedcba9876543210".
     */
    @Override
    public String toString() {
        return toHexLittleEndian(this.stateA) + toHexLittleEndian(this.stateB) + toHexLittleEndian(this.stateC) + toHexLittleEndian(this.stateD);
    }

    /**
     * Same text as toString; the keyed constructors pass it to fromHexString to get the digest
     * bytes back.
     */
    public String getHash() {
        return toString();
    }

    /**
     * Runs one compression per 16 words: it saves the state, applies the four rounds, then adds
     * the saved values back. It reads the state and words that padAndSplit has just set, so it
     * must follow that call.
     */
    private void processBlocks() {
        boolean log = TimedSocket.disabled;

        int i = 0;
        while (true) {
            if (i >= this.wordCount / 16)
                break;
            int savedA = this.stateA;
            int savedB = this.stateB;
            int savedC = this.stateC;
            int savedD = this.stateD;
            applyRoundF(i);
            applyRoundG(i);
            applyRoundH(i);
            applyRoundI(i);
            this.stateA += savedA;
            this.stateB += savedB;
            this.stateC += savedC;
            this.stateD += savedD;

            i++;
            if (log)
                break;
        }
    }

    /**
     * Minus binds tighter than >>>, so the right shift is by 32 - n, and >>> shifts in zeros so
     * the high bits wrap to the bottom. Example: rotateLeft(0x80000001, 1) gives 0x00000003.
     */
    private static int rotateLeft(int x, int n) {
        return x << n | x >>> 32 - n;
    }

    /**
     * Writes the int's bytes lowest first, each as high nibble then low nibble, so 0x12345678
     * gives "78563412". Integer.toString in base 16 gives one lowercase char for each value 0..15.
     */
    private static String toHexLittleEndian(int i) {
        boolean log = TimedSocket.disabled;

        String s = "";

        int count = 0;
        while (count < 4) {
            String next = s + Integer.toString(i >> 4 & 0xF, 16) + Integer.toString(i & 0xF, 16);
            if (log) {
                return next;
            }
            s = next;
            i >>= 8;
            count++;
        }
        return s;
    }
}
