/*
 * Collects message bytes into 64-byte blocks and hands each full block, unpacked into 32-bit
 * words, to the shared Sha1Core through processBlock. Both update methods advance byteCount and
 * bufferPos together. processBuffer sets bufferPos back to zero after each block, so between calls
 * bufferPos stays in 0..63. pad appends the 0x80 marker, zero fill and the message length in bits,
 * then runs one or two final blocks. Callers read the result from the core afterwards, and must
 * call reset before reusing the buffer because pad leaves byteCount as it was.
 */
package com.elrorio.digest;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.Checks;
import com.elrorio.util.LengthFormat;

import java.util.Arrays;

public class Sha1Buffer {


    /**
     * Start of the trailing 8-byte length field: 64 - 8 = 56, so a block holding fewer than 56
     * data bytes still has room for the padding and the length.
     */
    private static final int LENGTH_OFFSET = Sha1Core.BLOCK_SIZE - Sha1Core.LENGTH_FIELD_SIZE;
    /**
     * A 0x80 marker followed by zeros, 64 bytes in all; pad copies a prefix of it, or in the split
     * case a prefix and then the rest.
     */
    private static final byte[] PADDING = {
                    (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0,0,0,0,0,0,0,0,0,0,
                    0,0,0,0,0,0,0,0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0,
    };
    private static final LengthFormat BYTE_WRITER = new BigEndianCodec();
    private final Sha1Core state;
    private final byte[] buffer;
    /**
     * Sized for the full 80-word schedule, although only the first 16 entries are filled here;
     * Sha1Core.processBlock writes the other 64 into this same array.
     */
    private final int[] words;

    /**
     * Total bytes fed since the last reset, used only to form the bit length in pad.
     */
    private long byteCount;
    private int bufferPos;

    private static final String[] STRINGS = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public Sha1Buffer(Sha1Core state) {
        Checks.checkNotNull(state);
        this.state = state;
        buffer = new byte[Sha1Core.BLOCK_SIZE];
        words = new int[Sha1Core.SCHEDULE_LENGTH];
        resetBuffer();
    }

    public void reset() {
        resetBuffer();
    }

    public void update(byte input) {
        // Store first, then flush once the 64th byte lands, so bufferPos is never left equal to
        // the block size.
        buffer[bufferPos++] = input;
        byteCount++;
        if (bufferPos < buffer.length)
            return;
        processBuffer();
    }

    public void update(byte[] input, int offset, int length) {
        while (length != 0) {
            // Take the smaller of the free space and the remaining input; for example, bufferPos
            // 50 with 30 input bytes copies 14, flushes, then copies the other 16 into a fresh
            // block.
            int len = buffer.length - bufferPos;
            if (len > length) len = length;
            System.arraycopy(input, offset, buffer, bufferPos, len);
            bufferPos += len;
            byteCount += len;
            offset += len;
            length -= len;
            if (bufferPos >= buffer.length)
                processBuffer();
        }
    }

    public void pad() {
        // For example, bufferPos 10 gives 46: the marker and 45 zeros fill bytes 10..55 and the
        // length fills 56..63, all in one block.
        int availableSpace = LENGTH_OFFSET - bufferPos;
        if (availableSpace > 0) {
            System.arraycopy(PADDING, 0, buffer, bufferPos, availableSpace);
            // Shifting left by 3 multiplies by 8 to give the length in bits; for example, 3 bytes
            // gives 24.
            long bitCount = byteCount << 3L;
            BYTE_WRITER.writeLong(bitCount, buffer, LENGTH_OFFSET);
            processBuffer();
        } else {
            // No room is left for the length when bufferPos is 56..63. With bufferPos 60, the
            // marker and 3 zeros fill 60..63 and that block is flushed. The remaining 60 bytes of
            // PADDING then fill 0..59 of a second block, and the length overwrites 56..63.
            availableSpace = buffer.length - bufferPos;
            System.arraycopy(PADDING, 0, buffer, bufferPos, availableSpace);
            processBuffer();
            System.arraycopy(PADDING, availableSpace, buffer, 0, PADDING.length - availableSpace);
            long bitCount = byteCount << 3L;
            BYTE_WRITER.writeLong(bitCount, buffer, LENGTH_OFFSET);
            processBuffer();
        }
    }

        @Override
    public String toString() {
        return STRINGS[0] +
               state +
               STRINGS[2] +
               Arrays.toString(buffer) +
               STRINGS[3] +
               Arrays.toString(words) +
               STRINGS[1] +
               byteCount +
               STRINGS[4] +
               bufferPos +
               '}';
    }

    private void resetBuffer() {
        byteCount = 0;
        bufferPos = 0;
    }

    private void processBuffer() {
        // Packs each group of four buffer bytes into one word through BYTE_WRITER, giving 16 words
        // per block.
        for (int i = 0, offset = 0; i < Sha1Core.BLOCK_WORDS; i++, offset += 4)
            words[i] = BYTE_WRITER.readInt(buffer, offset);
        state.processBlock(words);
        // Resetting the position lets both update paths and pad reuse the same 64 bytes for the
        // next block.
        bufferPos = 0;
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
