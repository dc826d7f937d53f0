/*
 * Reads and writes multiple-precision integers as length-prefixed byte blocks through ByteBlocks,
 * using BigInteger's signed big-endian byte form. The write path reads the shared static
 * StringCodec.mode to decide how zero is encoded.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.bytes.ByteBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class MpintCodec {

    private static final byte[] EMPTY_BYTES = new byte[0];

    private MpintCodec() {
    }

    public static BigInteger readValue(InputStream is) throws IOException {
        byte[] mpintValue = ByteBlocks.read(is);
        // An empty block must be special-cased as zero because new BigInteger throws
        // NumberFormatException on a zero-length array. Other bytes are read as signed two's
        // complement, so the single byte 0x80 reads as -128.
        return mpintValue.length > 0 ? new BigInteger(mpintValue) : new BigInteger("0");
    }

    public static void writeValue(BigInteger mpintVal, OutputStream os) throws IOException {
        byte[] mpintBytes;
        if (StringCodec.mode == 0) {
            // With mode 0, zero is written as an empty block instead of toByteArray's single 0x00
            // byte. readValue turns either form back into zero.
            if (mpintVal.compareTo(BigInteger.ZERO) == 0) {
                mpintBytes = EMPTY_BYTES;
            } else {
                mpintBytes = mpintVal.toByteArray();
            }
        } else {
            mpintBytes = mpintVal.toByteArray();
        }
        ByteBlocks.write(mpintBytes, os);
    }
}
