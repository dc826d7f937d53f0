/*
 * Computes digests of files and streams through a Digest, reading input in 8192-byte buffers.
 * digestFile opens the file and hands the stream to digestStream, and digestFileToString
 * hex-encodes that result with an empty separator. digestChunks calls digestStream over and over
 * on length-limited views of one stream and concatenates one digest per chunk.
 */
package com.elrorio.digest;

import com.elrorio.util.HexCodec;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.io.LimitedInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class DigestUtil {

    public static byte[] digestFile(File file, Digest digest) throws IOException {
        try (InputStream stream = Files.newInputStream(file.toPath())) {
            return digestStream(stream, digest);
        }
    }

    /**
     * Resets the digest first so state left from earlier use cannot mix into this result. A stream
     * that yields no bytes returns a zero-length array instead of the digest of empty input, and
     * digestChunks relies on that to stop.
     */
    public static byte[] digestStream(InputStream stream, Digest digest) throws IOException {
        digest.reset();
        byte[] buffer = new byte[8192];
        boolean wasUpdated = false;
        int length;

        while ((length = stream.read(buffer)) != -1) {
            digest.update(buffer, 0, length);
            wasUpdated = true;
        }

        return wasUpdated
                ? digest.digest()
                : new byte[0];
    }

    public static byte[] digestChunks(InputStream stream, Digest digest, long chunkSize) throws IOException {
        GrowableByteArray out = new GrowableByteArray();

        byte[] result;
        // Each pass reads at most chunkSize bytes. With a 10-byte stream and chunkSize 4, chunks
        // of 4, 4 and 2 bytes give three digests, and the fourth pass reads nothing and ends the
        // loop.
        while ((result = digestStream(new LimitedInputStream(stream, chunkSize, false), digest)).length > 0) {
            out.write(result);
        }

        return out.toByteArray();
    }

    public static String digestFileToString(File file, Digest digest) throws IOException {
        byte[] bytes = DigestUtil.digestFile(file, digest);
        return HexCodec.toHex(bytes, ""); 
    }

    private DigestUtil() {
    }
}
