package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Computes the CRC-32 of a stream, as servers report it for a file.
 */
public class CRCComputer {

    /**
     * Reads up to the given number of bytes from the stream and returns their CRC-32.
     *
     * @param input    the stream
     * @param numBytes the number of bytes to read; fewer are read when the stream ends first
     * @return the CRC-32 value
     * @throws IOException if the stream cannot be read
     */
    public long compute(InputStream input, long numBytes) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        long left = numBytes;
        // A numBytes of zero or less reads nothing and returns 0, the CRC of no bytes.
        while (left > 0) {
            // Each read asks for at most the bytes still wanted. The cast holds because the value
            // never exceeds 8192.
            int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
            // At end of stream the CRC covers only the bytes read so far.
            if (n < 0) {
                break;
            }
            crc.update(buffer, 0, n);
            left -= n;
        }
        return crc.getValue();
    }
}
