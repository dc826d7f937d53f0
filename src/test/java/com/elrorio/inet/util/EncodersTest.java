/*
 * Checks the inet.util encoders against fixed data and against JDK references: Uuencode decoding,
 * YEnc's shifted bytes and CRC trailer, and MD5 digests and HMACs compared with MessageDigest and
 * Mac. The private helpers build byte ranges, format bytes as lowercase hex and compute the
 * reference HmacMD5.
 */
package com.elrorio.inet.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class EncodersTest {

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument %02x prints the unsigned value, so (byte) 0xff gives "ff" rather
            // than a sign-extended string.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * The range is half-open: bytes(0, 50) gives 50 bytes 0 to 49, and bytes(1, 65) gives 64 bytes
     * 1 to 64.
     */
    private static byte[] bytes(int from, int to) {
        byte[] data = new byte[to - from];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    private static String hmac(byte[] key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return hex(mac.doFinal(message));
    }

    @Test
    void uudecodeReadsFullAndShortLines() {
        // 50 bytes 0..49 as uuencoded by another tool: a full 45-byte line, then a 5-byte line
        String encoded = "M  $\" P0%!@<(\"0H+# T.#Q 1$A,4%187&!D:&QP='A\\@(2(C)\"4F)R@I*BLL\n%+2XO,#$ \r\n";
        // The first input mixes a "\n" and a "\r\n" line end, and the second has none, so the
        // decoder is checked with both terminators and with a line that has no terminator.
        assertArrayEquals(bytes(0, 50), new Uuencode().decode(encoded.toCharArray()));
        assertArrayEquals("Cat".getBytes(StandardCharsets.US_ASCII), new Uuencode().decode("#0V%T".toCharArray()));
    }

    @Test
    void yEncEncodesEachByteShiftedBy42AndAppendsTheCrc() {
        byte[] data = "Hello".getBytes(StandardCharsets.US_ASCII);
        String encoded = new String(new YEnc().encode(data, "hello.txt"));
        assertTrue(encoded.contains("r\u008f\u0096\u0096\u0099"), encoded);
        assertTrue(encoded.contains("hello.txt"));
        CRC32 crc = new CRC32();
        crc.update(data);
        assertTrue(encoded.endsWith(Long.toHexString(crc.getValue())), encoded);
    }

    @Test
    void md5GivesTheHexDigestOfStringsAndBytes() throws Exception {
        // 0 is the empty input. 55 bytes still fit one 64-byte MD5 block with padding and length,
        // while 56 need a second block, and 64 fill a block exactly.
        for (int length : new int[]{0, 3, 55, 56, 64, 100}) {
            byte[] data = new byte[length];
            java.util.Arrays.fill(data, (byte) 'a');
            String expected = hex(MessageDigest.getInstance("MD5").digest(data));
            assertEquals(expected, new MD5(new String(data, StandardCharsets.US_ASCII)).getHash(), "length " + length);
            assertEquals(expected, new MD5(data).getHash());
            // A null or empty key gives the plain digest, not an HMAC, and toString returns the
            // same hex as getHash.
            assertEquals(expected, new MD5(new String(data, StandardCharsets.US_ASCII), null).getHash());
            assertEquals(expected, new MD5(data, new byte[0]).toString());
        }
    }

    @Test
    void md5GivesTheHmacForShortAndLongKeys() throws Exception {
        String message = "what do ya want for nothing?";
        byte[] messageBytes = message.getBytes(StandardCharsets.US_ASCII);
        assertEquals("750c783e6ab0b503eaa86e310a5db738", new MD5(message, "Jefe").getHash());
        assertEquals("750c783e6ab0b503eaa86e310a5db738", new MD5(messageBytes, "Jefe".getBytes(StandardCharsets.US_ASCII)).getHash());

        // keys longer than a block are first replaced by their digest
        byte[] longKey = new byte[100];
        java.util.Arrays.fill(longKey, (byte) 'k');
        String expected = hmac(longKey, messageBytes);
        assertEquals(expected, new MD5(messageBytes, longKey).getHash());
        assertEquals(expected, new MD5(message, new String(longKey, StandardCharsets.US_ASCII)).getHash());
        // A key of exactly 64 bytes, one block, is used as it is, the boundary just below the
        // hashed long-key case.
        byte[] blockKey = bytes(1, 65);
        assertEquals(hmac(blockKey, messageBytes), new MD5(messageBytes, blockKey).getHash());
    }

    @Test
    void md5ParsesHexAndRejectsMalformedHex() {
        MD5 md5 = new MD5("x");
        // Upper- and lower-case digits are both accepted. An odd digit count or a non-hex
        // character throws IllegalArgumentException.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x10}, md5.fromHexString("0aFF10"));
        assertThrows(IllegalArgumentException.class, () -> md5.fromHexString("abc"));
        assertThrows(IllegalArgumentException.class, () -> md5.fromHexString("zz"));
    }
}
