package com.elrorio.util;

/**
 * Little endian (least significant byte first) byte layout: the big endian layout with its bytes reversed.
 * Booleans, floats and doubles follow from the reversed int and long layouts.
 */
public class LittleEndianFormat extends BigEndianCodec {

    @Override
    public char readChar(byte[] b, int off) {
        // Reads big endian, then swaps: bytes 0x12 0x34 read as 0x1234 and come back as 0x3412.
        return Character.reverseBytes(super.readChar(b, off));
    }

    @Override
    public short readShort(byte[] b, int off) {
        return Short.reverseBytes(super.readShort(b, off));
    }

    @Override
    public int readInt(byte[] b, int off) {
        // Booleans and floats use this override through the inherited methods, so they are
        // reversed too.
        return Integer.reverseBytes(super.readInt(b, off));
    }

    @Override
    public long readLong(byte[] b, int off) {
        return Long.reverseBytes(super.readLong(b, off));
    }

    @Override
    public byte[] writeChar(char v, byte[] b, int off) {
        // Swapped before the big endian write, so 0x1234 is stored as 0x34 then 0x12.
        return super.writeChar(Character.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeShort(short v, byte[] b, int off) {
        return super.writeShort(Short.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeInt(int v, byte[] b, int off) {
        return super.writeInt(Integer.reverseBytes(v), b, off);
    }

    @Override
    public byte[] writeLong(long v, byte[] b, int off) {
        return super.writeLong(Long.reverseBytes(v), b, off);
    }
}
