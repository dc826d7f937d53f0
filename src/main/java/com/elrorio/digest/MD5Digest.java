/*
 * Implements Digest as MD5 by pairing one MD5State with an MD5Buffer that feeds it blocks, and
 * both hold the same state instance. Updates go into the buffer. digest() pads, writes the four
 * chaining values as 16 little-endian bytes and then resets, so the object is ready for a new
 * message. The forms that take input are update followed by digest().
 */
package com.elrorio.digest;

import com.elrorio.util.LittleEndianFormat;
import com.elrorio.util.LengthFormat;
import com.elrorio.util.Checks;

public class MD5Digest implements Digest {
    /**
     * Four 32-bit chaining values make 16 bytes.
     */
    private static final int DIGEST_LENGTH = 16;

    private static final String[] TEXT = {decode(""), decode("")};

    private static final LengthFormat encoder = new LittleEndianFormat();

    private final MD5State state;
    private final MD5Buffer buffer;

    public static MD5Digest create() {
        return new MD5Digest(new MD5State());
    }

    /**
     * The state is not reset here, so a state that has already absorbed blocks carries its
     * chaining values into this digest.
     */
    public MD5Digest(MD5State state) {
        Checks.checkNotNull(state);

        this.state = state;
        this.buffer = new MD5Buffer(this.state);
    }

    public MD5Digest() {
        this(new MD5State());
    }

    @Override
    public int getDigestLength() {
        return DIGEST_LENGTH;
    }

    @Override
    public Digest reset() {
        // Both parts must be cleared: leaving the buffer would keep partial block data, and
        // leaving the state would keep old chaining values.
        buffer.reset();
        state.reset();
        return this;
    }

    @Override
    public Digest update(byte input) {
        buffer.update(input);
        return this;
    }

    @Override
    public Digest update(byte[] input) {
        return update(input, 0, input.length);
    }

    @Override
    public Digest update(byte[] input, int offset, int length) {
        buffer.update(input, offset, length);
        return this;
    }

    @Override
    public byte[] digest() {
        // pad processes the final one or two blocks, so it must run before the state is read.
        buffer.pad();

        byte[] result = new byte[DIGEST_LENGTH];
        // A goes to bytes 0 to 3, then B, C and D, each little-endian, which gives MD5's usual
        // output byte order.
        encoder.writeInt(state.getStateA(), result, 0);
        encoder.writeInt(state.getStateB(), result, 4);
        encoder.writeInt(state.getStateC(), result, 8);
        encoder.writeInt(state.getStateD(), result, 12);
        // Because of this reset, calling digest() again with no new input returns the MD5 of empty
        // input, not the previous value.
        reset();
        return result;
    }

    @Override
    public byte[] digest(byte[] input) {
        return digest(input, 0, input.length);
    }

    @Override
    public byte[] digest(byte[] input, int offset, int length) {
        update(input, offset, length);
        return digest();
    }

    @Override
    public String toString() {
        return TEXT[1] + state + TEXT[0] + buffer + '}';
    }

    // Strings are kept XOR-masked and unmasked when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
