package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DataReader {

    private static final String errorMessage = "".intern();

    private final DataInputStream stream;

    public DataReader(InputStream inputStream) {
        Checks.checkNotNull(inputStream);
        stream = new DataInputStream(inputStream);
    }

    public int readInt()
            throws IOException {
        return stream.readInt();
    }

    public byte[] readStringAsByteArray()
            throws IOException {
        try {
            int length = stream.readInt();
            byte[] data = new byte[length];
            stream.readFully(data);
            return data;
        } catch (NegativeArraySizeException cause) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError cause) {
            throw new IOException(errorMessage);
        }
    }

    public String readString()
            throws IOException {
        return new String(readStringAsByteArray(), StandardCharsets.US_ASCII);
    }

    public BigInteger readMpint()
            throws IOException {
        int bits = readInt();
        int length = (bits + 7) / 8;
        try {
            if (length == 0) {
                return new BigInteger(new byte[1]); // return BigInteger equal to zero. A 1-byte positive array is used to get zero sign.
            }
            byte[] data = new byte[length];
            stream.readFully(data);
            data = prependSignByte(data);
            return new BigInteger(data);
        } catch (NegativeArraySizeException cause) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError cause) {
            throw new IOException(errorMessage);
        }
    }

    /*
     * BigInteger uses the first bit in the most significant byte of a value as the sign bit;
     * if the first byte has its first bit set to 1
     * then a zero byte is prepended so the value stays positive.
     */
    private byte[] prependSignByte(byte[] messageBytes) {
        if (messageBytes.length >= 1) {
            int msb = messageBytes[0];
            if (msb < 0) { // this checks the first bit out the first byte.
                byte[] newMessageBytes = new byte[messageBytes.length + 1];
                System.arraycopy(messageBytes, 0, newMessageBytes, 1, messageBytes.length);
                return newMessageBytes;
            }
        }
        return messageBytes;
    }
}
