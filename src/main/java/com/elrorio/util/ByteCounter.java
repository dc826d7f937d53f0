/*
 * Tracks how many bytes out of a fixed limit have been used, clamping each advance so the consumed
 * count stays between zero and the limit.
 */
package com.elrorio.util;

/**
 * Byte counter.
 */
public class ByteCounter {

    private final long limit;
    private long consumed;

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    public ByteCounter(long limit) {
        // The limit is checked against a floor of zero before it is stored.
        Checks.checkAtLeast(limit, 0L, STRINGS[3]);
        this.limit = limit;
    }

    public long getLimit() {
        return limit;
    }

    public long getConsumed() {
        return consumed;
    }

    public long remaining() {
        return limit - consumed;
    }

    public ByteCounter advance() {
        return advance(1L);
    }

    public ByteCounter advance(long amount) {
        Checks.checkAtLeast(amount, 0L, STRINGS[0]);
        // Clamps to what is left: with limit 10 and consumed 8, advance(5) adds only 2 and the
        // counter becomes exhausted.
        amount = Math.min(remaining(), amount);
        consumed += amount;
        return this;
    }

    /**
     * Only the consumed count is cleared; the limit stays, so the counter can be reused.
     */
    public ByteCounter reset() {
        consumed = 0L;
        return this;
    }

    public boolean isExhausted() {
        // Because advance never passes the limit, equality is the usual exhausted case; a limit of
        // 0 is exhausted from the start.
        return limit <= consumed;
    }

    @Override
    public String toString() {
        return STRINGS[1] + limit + STRINGS[2] + consumed + '}';
    }

    // string constants are stored XOR-masked and unmasked at class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
