/*
 * Checks MD5Digest, Sha1Digest, MessageDigestAdapter and DigestUtil against the JDK's
 * MessageDigest. The cases cover whole arrays, input fed in pieces, reuse after digest and reset,
 * files, hex text, and per-chunk digests of a stream.
 */
package com.elrorio.digest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class DigestTest {

    private static byte[] jdk(String algorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * Seeding Random with the length gives each length the same bytes on every run, so a failure
     * can be reproduced.
     */
    private static byte[] data(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    void md5AndSha1OfBytesMatchTheJdk() throws Exception {
        // lengths around the 56-byte length field and the 64-byte block exercise both padding branches
        for (int length : new int[]{0, 1, 55, 56, 63, 64, 65, 119, 120, 1000}) {
            byte[] data = data(length);
            assertArrayEquals(jdk("MD5", data), MD5Digest.create().digest(data), "MD5 of " + length);
            assertArrayEquals(jdk("SHA-1", data), Sha1Digest.create().digest(data), "SHA-1 of " + length);
        }
    }

    @Test
    void digestsFedPieceByPieceAndReusedGiveTheSameResult() throws Exception {
        byte[] data = data(200);
        // The casts on null choose between the String and Provider overloads of getInstance;
        // without them the call would be ambiguous.
        for (Digest digest : new Digest[]{new MD5Digest(), new Sha1Digest(), MessageDigestAdapter.getInstance("SHA-1", (String) null)}) {
            byte[] whole = digest.digest(data);
            // Feeds the 200 bytes as 1, then 99, then 100 single bytes; update returns the digest,
            // which allows the chaining.
            digest.update(data[0]).update(data, 1, 99);
            for (int i = 100; i < data.length; i++) {
                digest.update(data[i]);
            }
            assertArrayEquals(whole, digest.digest(), digest.getClass().getSimpleName());
            // digest() leaves the digest reset, so it can be used again
            assertArrayEquals(whole, digest.digest(data));
            // reset must drop the 200 bytes already fed, so only the three zero bytes are
            // digested.
            assertArrayEquals(digest.digest(new byte[3]), digest.update(data).reset().update(new byte[3]).digest());
        }
        assertEquals(16, new MD5Digest().getDigestLength());
        assertEquals(20, new Sha1Digest().getDigestLength());
        // A ranged digest over all 200 bytes from offset 0 must equal the JDK's MD5 of the whole
        // array.
        assertArrayEquals(jdk("MD5", data), MessageDigestAdapter.getInstance("MD5", (java.security.Provider) null).digest(data, 0, 200));
    }

    @Test
    void digestUtilDigestsFilesStreamsAndChunks(@TempDir Path dir) throws Exception {
        byte[] data = data(20000);
        File file = Files.write(dir.resolve("data.bin"), data).toFile();

        assertArrayEquals(jdk("MD5", data), DigestUtil.digestFile(file, MD5Digest.create()));
        assertArrayEquals(jdk("SHA-1", data), DigestUtil.digestFile(file, Sha1Digest.create()));
        StringBuilder hex = new StringBuilder();
        for (byte b : jdk("SHA-1", data)) {
            hex.append(String.format("%02x", b));
        }
        // The text is lowercased before comparing, so only the hex digits are checked, not their
        // case.
        assertEquals(hex.toString(), DigestUtil.digestFileToString(file, Sha1Digest.create()).toLowerCase());

        // an empty stream gives no digest at all
        assertEquals(0, DigestUtil.digestStream(new ByteArrayInputStream(new byte[0]), MD5Digest.create()).length);

        // one digest per chunk, the last chunk being shorter
        byte[] chunks = DigestUtil.digestChunks(new ByteArrayInputStream(data), MD5Digest.create(), 8192);
        // 20000 bytes in chunks of 8192 give chunks of 8192, 8192 and 3616 bytes, so three 16-byte
        // MD5 digests are laid end to end.
        assertEquals(3 * 16, chunks.length);
        byte[] last = new byte[16];
        // The third digest starts at byte 32 and covers the data from offset 16384 (2 × 8192) to
        // the end.
        System.arraycopy(chunks, 32, last, 0, 16);
        byte[] tail = new byte[20000 - 16384];
        System.arraycopy(data, 16384, tail, 0, tail.length);
        assertArrayEquals(jdk("MD5", tail), last);
    }
}
