/*
 * Reads and writes SSH uint32 values as four big-endian bytes, exposing them either as a raw int
 * or as an unsigned long.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * uint32 (RFC 4251 section 5): four bytes, most significant first.
 */
public class Uint32Codec {

    private Uint32Codec() {
    }

    public static int readValue(InputStream is) throws IOException {
        // Reads exactly four bytes before decoding. The int keeps the raw bits, so values above
        // 2^31-1 come back negative.
        return BigEndianCodec.INSTANCE.readInt(IoHelper.readFully(new byte[4], is), 0);
    }

    /**
     * @return the value read as unsigned
     */
    public static long readLongValue(InputStream is) throws IOException {
        // The mask undoes sign extension. For example, the bytes FF FF FF FF decode to -1 as an
        // int and become 4294967295 as a long.
        return readValue(is) & 0xFFFFFFFFL;
    }

    public static void writeValue(int value, OutputStream os) throws IOException {
        os.write(BigEndianCodec.INSTANCE.writeInt(value, new byte[4], 0));
    }

    public static void writeValue(long value, OutputStream os) throws IOException {
        // Keeps only the low 32 bits. For example, 4294967295L is written as FF FF FF FF, and
        // 4294967296L is written as 00 00 00 00.
        writeValue((int) value, os);
    }
}
