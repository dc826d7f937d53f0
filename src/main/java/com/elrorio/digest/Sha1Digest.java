/*
 * Exposes SHA-1 through the Digest interface by pairing one Sha1Core with a Sha1Buffer that feeds
 * it. Update calls pass straight to the buffer and return this, so calls can be chained. digest
 * pads the message, writes the five chaining values as a 20-byte result, then resets both parts so
 * the same object can hash the next message. This object and its buffer hold the same core, so any
 * other code that changes that core alters the result.
 */
package com.elrorio.digest;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.Checks;
import com.elrorio.util.LengthFormat;

public class Sha1Digest implements Digest {


    /**
     * Five 32-bit words of 4 bytes each.
     */
    private static final int DIGEST_LENGTH = 20;
    private static final LengthFormat BYTE_WRITER = new BigEndianCodec();

    private final Sha1Core state;
    private final Sha1Buffer buffer;

    private static final String[] STRINGS = new String[]{decode(""), decode("")};

    public static Sha1Digest create() {
        return new Sha1Digest(new Sha1Core());
    }

    public Sha1Digest(Sha1Core state) {
        Checks.checkNotNull(state);
        this.state = state;
        buffer = new Sha1Buffer(this.state);
    }

    public Sha1Digest() {
        this(new Sha1Core());
    }

    @Override
    public int getDigestLength() {
        return DIGEST_LENGTH;
    }

    @Override
    public Digest reset() {
        // Both parts must be reset: the buffer only clears its counters, while the core holds the
        // chaining values.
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
        // Must run before the chaining values are read, because the final block carrying the
        // length is only processed here.
        buffer.pad();
        byte[] digest = new byte[DIGEST_LENGTH];
        // Word hN is written at offset 4*N, filling bytes 0..19.
        BYTE_WRITER.writeInt(state.getH0(), digest, 0);
        BYTE_WRITER.writeInt(state.getH1(), digest, 4);
        BYTE_WRITER.writeInt(state.getH2(), digest, 8);
        BYTE_WRITER.writeInt(state.getH3(), digest, 12);
        BYTE_WRITER.writeInt(state.getH4(), digest, 16);
        // Resetting after the read makes digest one-shot per message; a second call with no
        // updates in between yields the hash of the empty message.
        reset();
        return digest;
    }

    @Override
    public byte[] digest(byte[] input) {
        return digest(input, 0, input.length);
    }

    @Override
    public byte[] digest(byte[] input, int offset, int length) {
        // Appends the given range to any data already buffered before finishing, so earlier update
        // calls are included in the result.
        update(input, offset, length);
        return digest();
    }

    @Override
    public String toString() {
        return STRINGS[1] +
               state +
               STRINGS[0] +
               buffer +
               '}';
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
