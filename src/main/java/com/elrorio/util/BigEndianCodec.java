/*
 * Converts Java primitives to and from bytes, most significant byte first, at a caller-given
 * offset in a caller-owned array. Readers mask each byte to 0..255 and shift it into place.
 * Writers take bytes off the top with unsigned shifts and narrowing casts. Float and double reuse
 * the int and long paths through their raw bit patterns. No fields are kept, so INSTANCE can be
 * shared.
 */
package com.elrorio.util;

/**
 * Represents big endian (most significant byte first)
 * byte layout and encoding format.
 * <p/>
 * Singleton implementation.
 */
public class BigEndianCodec implements LengthFormat {

    public static final LengthFormat INSTANCE = new BigEndianCodec();

    /**
     * @inheritDoc
     */
    @Override
    public boolean readBoolean(byte[] b, int off) {
        return b[off + 0] != 0;
    }

    /**
     * @inheritDoc
     */
    @Override
    public char readChar(byte[] b, int off) {
        // The mask stops sign extension: bytes 0xFF,0xFE give char 65534, while readShort narrows
        // the same bits to -2.
        return (char) (((b[off + 0] & 255) << 8) | (b[off + 1] & 255));
    }

    /**
     * @inheritDoc
     */
    @Override
    public short readShort(byte[] b, int off) {
        return (short) (((b[off + 0] & 255) << 8) | (b[off + 1] & 255));
    }

    /**
     * @inheritDoc
     */
    @Override
    public int readInt(byte b[], int off) {
        // Example: bytes 00 00 01 00 at off give 256. Every index off..off+3 must lie inside b, or
        // the array access throws.
        return ((b[off + 0] & 255) << 24) |
                ((b[off + 1] & 255) << 16) |
                ((b[off + 2] & 255) << 8) |
                ((b[off + 3] & 255) << 0);
    }

    /**
     * @inheritDoc
     */
    @Override
    public long readLong(byte[] b, int off) {
        int i = 0;
        // Each byte is widened to long before masking so that shifts past 32 bits keep it; i walks
        // off through off+7 in order.
        long result = ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        result = (result << 8) | ((long) b[off + i++] & 0xff);
        return result;
    }

    /**
     * @inheritDoc
     */
    @Override
    public float readFloat(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off));
    }

    /**
     * @inheritDoc
     */
    @Override
    public double readDouble(byte[] b, int off) {
        return Double.longBitsToDouble(readLong(b, off));
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeBoolean(boolean v, byte[] b, int off) {
        // Any non-zero byte reads back as true, but writing stores exactly 1 or 0. Each writer
        // returns b itself so calls can be chained.
        b[off + 0] = (byte) (v ? 1 : 0);
        return b;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeChar(char v, byte[] b, int off) {
        b[off + 0] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
        return b;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeShort(short v, byte[] b, int off) {
        // v is promoted to a sign-extended int before shifting, yet the byte casts still keep the
        // right bits: -2 gives 0xFF then 0xFE.
        b[off + 0] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
        return b;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeInt(int v, byte[] b, int off) {
        b[off + 0] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
        return b;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeLong(long v, byte[] b, int off) {
        b[off + 0] = (byte) (v >>> 56);
        b[off + 1] = (byte) (v >>> 48);
        b[off + 2] = (byte) (v >>> 40);
        b[off + 3] = (byte) (v >>> 32);
        b[off + 4] = (byte) (v >>> 24);
        b[off + 5] = (byte) (v >>> 16);
        b[off + 6] = (byte) (v >>> 8);
        b[off + 7] = (byte) v;
        return b;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeFloat(float v, byte[] b, int off) {
        // floatToIntBits folds every NaN to one canonical pattern, so NaN payloads are not kept;
        // doubleToLongBits does the same for writeDouble.
        return writeInt(Float.floatToIntBits(v), b, off);
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] writeDouble(double v, byte[] b, int off) {
        return writeLong(Double.doubleToLongBits(v), b, off);
    }

}
