package com.elrorio.util;

/**
 * Little endian (least significant byte first) byte layout: the big endian layout with its bytes reversed.
 */
public class LittleEndianFormat implements LengthFormat {

    private static final LengthFormat BIG_ENDIAN = BigEndianCodec.INSTANCE;

    @Override
    public boolean readBoolean(byte[] b, int off) {
        return BIG_ENDIAN.readBoolean(b, off);
    }

    @Override
    public char readChar(byte[] b, int off) {
        return Character.reverseBytes(BIG_ENDIAN.readChar(b, off));
    }

    @Override
    public short readShort(byte[] b, int off) {
        return Short.reverseBytes(BIG_ENDIAN.readShort(b, off));
    }

    @Override
    public int readInt(byte[] b, int off) {
        return Integer.reverseBytes(BIG_ENDIAN.readInt(b, off));
    }

    @Override
    public long readLong(byte[] b, int off) {
        return Long.reverseBytes(BIG_ENDIAN.readLong(b, off));
    }

    @Override
    public float readFloat(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off));
    }

    @Override
    public double readDouble(byte[] b, int off) {
        return Double.longBitsToDouble(readLong(b, off));
    }

    @Override
    public byte[] writeBoolean(boolean v, byte[] b, int off) {
        return BIG_ENDIAN.writeBoolean(v, b, off);
    }

    @Override
    public byte[] writeChar(char v, byte[] b, int off) {
        return BIG_ENDIAN.writeChar(Character.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeShort(short v, byte[] b, int off) {
        return BIG_ENDIAN.writeShort(Short.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeInt(int v, byte[] b, int off) {
        return BIG_ENDIAN.writeInt(Integer.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeLong(long v, byte[] b, int off) {
        return BIG_ENDIAN.writeLong(Long.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeFloat(float v, byte[] b, int off) {
        return writeInt(Float.floatToIntBits(v), b, off);
    }

    @Override
    public byte[] writeDouble(double v, byte[] b, int off) {
        return writeLong(Double.doubleToLongBits(v), b, off);
    }
}
