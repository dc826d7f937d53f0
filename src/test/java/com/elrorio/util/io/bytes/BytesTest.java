/*
 * JUnit tests for the byte codecs: length-prefixed byte arrays in three layouts, strings ended by
 * a delimiter, and a reader that accepts CRLF, CR or LF as a line end. Writes go into one
 * ByteArrayOutputStream whose bytes are then read back in the same order by the matching read
 * methods, so each read must consume exactly what its write produced.
 */
package com.elrorio.util.io.bytes;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class BytesTest {

    private static final Charset ASCII = StandardCharsets.US_ASCII;

    private static InputStream input(String s) {
        return new ByteArrayInputStream(s.getBytes(ASCII));
    }

    @Test
    void byteArrayCodecsWriteTheirLengthPrefixAndReadItBack() throws IOException {
        byte[] data = {1, 2, 3};
        byte[] large = new byte[200];
        large[199] = 9;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ByteArrayCodec().write(data, out);
        ByteArrayFormat.writeAll(data, out);
        ByteArrayFormat.writeAlternate(data, out);
        byte[] bytes = out.toByteArray();
        // The expected bytes show three layouts of {1, 2, 3}: a one-byte length 3; a two-byte
        // length with the high byte first (0, 3); and a two-byte length with the low byte first
        // (3, 0).
        assertArrayEquals(new byte[]{3, 1, 2, 3, 0, 3, 1, 2, 3, 3, 0, 1, 2, 3}, bytes);
        // 200 is below 256, so it fits ByteArrayCodec's one-byte prefix.
        ByteArrayCodec.writeAll(large, out);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertArrayEquals(data, new ByteArrayCodec().read(in));
        assertArrayEquals(data, ByteArrayFormat.readPrefixed(in));
        assertArrayEquals(data, ByteArrayFormat.readAlternate(in));
        assertArrayEquals(large, ByteArrayCodec.readAll(in));
        // Every byte has been consumed, so another read throws EOFException instead of returning
        // an empty array.
        assertThrows(EOFException.class, () -> ByteArrayCodec.readAll(in));
    }

    @Test
    void byteArrayCodecsRefuseTooLongArraysAndShortInput() {
        // A length of 256 does not fit a one-byte prefix, and 65536 does not fit ByteArrayFormat's
        // two-byte prefix, so both writes are refused.
        assertThrows(IllegalArgumentException.class,
                () -> ByteArrayCodec.writeAll(new byte[256], new ByteArrayOutputStream()));
        assertThrows(IllegalArgumentException.class,
                () -> ByteArrayFormat.writeAll(new byte[65536], new ByteArrayOutputStream()));
        // The prefix 0, 5 announces five bytes but only one follows, so the read fails with
        // EOFException.
        assertThrows(EOFException.class, () -> ByteArrayFormat.readPrefixed(new ByteArrayInputStream(new byte[]{0, 5, 1})));
    }

    @Test
    void delimitedStringCodecSplitsAtTheDelimiter() throws IOException {
        // CRLF delimiter with UTF-8 text, so each of the two non-ASCII characters below takes two
        // bytes.
        DelimitedStringCodec codec = new DelimitedStringCodec("\r\n".getBytes(ASCII), StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write("gr\u00fc\u00dfe", out);
        // An empty string writes only the delimiter and reads back as "", which is different from
        // the null returned at end of stream.
        codec.write("", out);
        out.write("tail".getBytes(ASCII));
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("gr\u00fc\u00dfe", codec.read(in));
        assertEquals("", codec.read(in));
        // Trailing bytes without a delimiter still form a last string. Only an exhausted stream
        // gives null.
        assertEquals("tail", codec.read(in));
        assertNull(codec.read(in));
    }

    @Test
    void delimitedReadsStopAtDelimiterFullBufferOrLineEnd() throws IOException {
        byte[] buf = new byte[4];
        InputStream in = input("ab;cdefg");
        // Reading stops at ';' and consumes it, returning 2 for "ab".
        assertEquals(2, DelimitedStringCodec.readInto(buf, ";".getBytes(ASCII), in));
        assertEquals("ab", new String(buf, 0, 2, ASCII));
        // No delimiter comes within four bytes, so the buffer fills with "cdef" and 4 is returned.
        // The leftover "g" comes next as 1, then -1 at end.
        assertEquals(4, DelimitedStringCodec.readInto(buf, ";".getBytes(ASCII), in));
        assertEquals("cdef", new String(buf, ASCII));
        assertEquals(1, DelimitedStringCodec.readInto(buf, ";".getBytes(ASCII), in));
        assertEquals(-1, DelimitedStringCodec.readInto(buf, ";".getBytes(ASCII), in));

        InputStream lines = input("a\r\nb\rc\nd");
        // readString with no delimiter argument splits on CRLF, CR or LF alike, and returns the
        // unterminated "d" before null.
        assertEquals("a", DelimitedStringCodec.readString(ASCII, lines));
        assertEquals("b", DelimitedStringCodec.readString(ASCII, lines));
        assertEquals("c", DelimitedStringCodec.readString(ASCII, lines));
        assertEquals("d", DelimitedStringCodec.readString(ASCII, lines));
        assertNull(DelimitedStringCodec.readString(ASCII, lines));
    }

    @Test
    void commonLineReaderAcceptsEveryLineEnding() throws IOException {
        // The input mixes CRLF, LF, a CRLF followed by a CR that forms an empty line, CR and LF,
        // and it ends without a terminator.
        CommonLineReader reader = new CommonLineReader(input("one\r\ntwo\nthree\r\n\rfour\rfive\nsix"));
        assertEquals("one", reader.readLine(ASCII));
        // The no-argument form returns the line's raw bytes.
        assertArrayEquals("two".getBytes(ASCII), reader.readLine());
        assertEquals("three", reader.readLine(ASCII));
        assertEquals("", reader.readLine(ASCII));
        assertEquals("four", CommonLineReader.readLine(reader, ASCII));
        assertEquals("five", reader.readLine(ASCII));
        assertEquals("six", reader.readLine(ASCII));
        // At end of stream the instance method returns null, while the static form throws
        // EOFException.
        assertNull(reader.readLine());
        assertThrows(EOFException.class, () -> CommonLineReader.readLine(reader));

        byte[] buf = new byte[3];
        CommonLineReader limited = new CommonLineReader(input("abcde\r\nf"));
        // A 3-byte buffer takes "abc" of the longer line. The next call continues with "de" up to
        // the CRLF, then comes "f", then -1.
        assertEquals(3, limited.readLine(buf));
        assertEquals(2, limited.readLine(buf));
        assertEquals("de", new String(buf, 0, 2, ASCII));
        assertEquals(1, limited.readLine(buf));
        assertEquals(-1, limited.readLine(buf));
    }
}
