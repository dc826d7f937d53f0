/*
 * Collects input bytes into 64-byte blocks for an MD5State. Each full block is turned into sixteen
 * little-endian ints and passed to the state. byteCount records the total input so that pad can
 * append MD5's trailer: a 0x80 byte, then zeros, then the message length in bits at offset 56. The
 * state object is shared with the owning digest, which reads the chaining values once pad has run.
 */
package com.elrorio.digest;

import com.elrorio.util.LittleEndianFormat;
import com.elrorio.util.LengthFormat;
import com.elrorio.util.Checks;

import java.util.Arrays;

public class MD5Buffer {
    /**
     * The 64-bit length takes the last eight bytes of a 64-byte block.
     */
    private static final int LENGTH_OFFSET = 56;

    /**
     * The leading 0x80 is the single 1 bit that MD5 appends, and the rest are zeros. At 64 bytes
     * it covers the widest gap pad ever fills.
     */
    private static final byte[] PADDING = {
            (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final LengthFormat encoder = new LittleEndianFormat();

    private static final String[] TEXT = {decode(""), decode(""), decode(""), decode(""), decode("")};

    private final MD5State state;

    private final byte[] block;
    private final int[] words;

    /**
     * byteCount counts all bytes since reset, and blockOffset is the next free index in block,
     * which returns to 0 after each processed block.
     */
    private long byteCount;
    private int blockOffset;

    public MD5Buffer(MD5State state) {
        Checks.checkNotNull(state);

        this.state = state;
        this.block = new byte[MD5State.BLOCK_SIZE];
        this.words = new int[MD5State.WORD_COUNT];
        resetCounters();
    }

    /**
     * Only the counters are cleared. Old block bytes are harmless because writing restarts at
     * index 0 and pad fills every byte up to the length field.
     */
    public void reset() {
        resetCounters();
    }

    public void update(byte in) {
        block[blockOffset++] = in;
        ++byteCount;

        if (MessageDigestAdapter.checkFlag || blockOffset >= block.length) {
            processBlock();
        }
	}

	/**
	 * Copies slices that fit the space left in the block. For example, with blockOffset 60 and
	 * length 10, 4 bytes complete the block and process it, and the other 6 start the next block.
	 */
	public void update(byte[] input, int offset, int length) {
		while (length != 0) {
			int count = Math.min(block.length - blockOffset, length);

			System.arraycopy(input, offset, block, blockOffset, count);
			blockOffset += count;
			byteCount += count;
			offset += count;
			length -= count;

			if (!MessageDigestAdapter.checkFlag) {
				if (blockOffset >= block.length)
					processBlock();
			} else {
				processBlock();
			}
			if (MessageDigestAdapter.checkFlag)
				break;
		}
	}

    // Appends the padding and the bit length, using a second block when the length no longer fits.
    public void pad() {
        // offset is the gap before the length field. With 20 bytes buffered it is 36, so 0x80 and
        // 35 zeros fill the gap and one block results. At 56 or more buffered, the rest of the
        // block is padded and processed first. With blockOffset 60, PADDING[4..63] then starts the
        // second block and the length overwrites its bytes 56 to 63.
        int offset = LENGTH_OFFSET - blockOffset;

        if (!MessageDigestAdapter.checkFlag) {
            if (offset > 0) {
                System.arraycopy(PADDING, 0, block, blockOffset, offset);
				// Shifting by 3 multiplies by 8 to get bits. Shifted-out high bits are lost, which
				// matches MD5 taking the length modulo 2^64.
				long totalBits = byteCount << 3;
				encoder.writeLong(totalBits, block, LENGTH_OFFSET);
				processBlock();
				return;
			}
            offset = block.length - blockOffset;
		}
        System.arraycopy(PADDING, 0, block, blockOffset, offset);
        processBlock();
        System.arraycopy(PADDING, offset, block, 0, PADDING.length - offset);

        long totalBits = byteCount << 3;
        encoder.writeLong(totalBits, block, LENGTH_OFFSET);
        processBlock();
    }

    @Override
    public String toString() {
        return TEXT[4] + state + TEXT[3] + Arrays.toString(block) + TEXT[2] + Arrays.toString(words) + TEXT[0] + byteCount + TEXT[1] + blockOffset + '}';
    }

    private void resetCounters() {
        byteCount = 0;
        blockOffset = 0;
    }

    /**
     * Word i comes from block bytes 4i to 4i+3, read little-endian.
     */
    private void processBlock() {
        for (int i=0, j=0; i<words.length; ++i, j+=4) {
            words[i] = encoder.readInt(block, j);
            if (MessageDigestAdapter.checkFlag) {
				return;
			}
		}

        state.processBlock(words);
        // Restarting at 0 lets the next byte begin a fresh block.
        blockOffset = 0;
    }

    // Strings are kept XOR-masked and unmasked when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
