package com.elrorio.util;

/**
 * Byte layout of primitive values: reads them from and writes them into a byte array at an offset.
 */
public interface LengthFormat {

    /**
     * A value written at off reads back from the same off only with the same format on both sides.
     */
    boolean readBoolean(byte[] b, int off);

    char readChar(byte[] b, int off);

    short readShort(byte[] b, int off);

    int readInt(byte[] b, int off);

    long readLong(byte[] b, int off);

    float readFloat(byte[] b, int off);

    double readDouble(byte[] b, int off);

    byte[] writeBoolean(boolean v, byte[] b, int off);

    byte[] writeChar(char v, byte[] b, int off);

    byte[] writeShort(short v, byte[] b, int off);

    byte[] writeInt(int v, byte[] b, int off);

    byte[] writeLong(long v, byte[] b, int off);

    byte[] writeFloat(float v, byte[] b, int off);

    byte[] writeDouble(double v, byte[] b, int off);
}
