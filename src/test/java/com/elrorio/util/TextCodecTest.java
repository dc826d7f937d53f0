/*
 * Covers the text utilities through fixed examples: Placeholders substitution by position, by map
 * and with custom delimiters; HexCodec formatting, range selection and parsing; and the big-endian
 * round trips of every primitive width in BigEndianCodec.
 */
package com.elrorio.util;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TextCodecTest {

    @Test
    void placeholdersAreReplacedByArgumentsOrMapValues() {
        assertEquals("Hello Ann, you are 3!", Placeholders.substitute("Hello {0}, you are {1}!", "Ann", 3));
        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        // The key b has no map entry, so "{b}" is left unchanged.
        assertEquals("1-b", Placeholders.substitute("{a}-{b}", map), "an unknown key stays as it is");
        // "{{" writes a single "{" and leaves the following "0}" as text, so only the second "{0}"
        // is replaced by x.
        assertEquals("{0} x", Placeholders.substitute("{{0} {0}", "x"), "a doubled opening is written literally");
        assertEquals("<1>", Placeholders.substitute("<[a]>", '[', ']', map));
    }

    @Test
    void hexCodecFormatsAndParsesBytes() {
        byte[] bytes = {0x0f, (byte) 0xa0, 0x01};
        // Without a separator argument, bytes are joined with colons.
        assertEquals("0f:a0:01", HexCodec.toHex(bytes));
        assertEquals("0fa001", HexCodec.toHex(bytes, ""));
        // The arguments are an offset and a count, so (1, 1) selects only 0xa0.
        assertEquals("a0", HexCodec.toHex(bytes, 1, 1));
        assertEquals("", HexCodec.toHex(null));
        assertArrayEquals(bytes, HexCodec.fromHex("0f:a0:01"));
        // "abc" parses as ab, then the lone c as 0x0c.
        assertArrayEquals(new byte[] {(byte) 0xab, 0x0c}, HexCodec.fromHex("abc", ""), "an odd last digit is a byte");
        // Offset 2 with count 2 reaches past the third and last byte.
        assertThrows(IndexOutOfBoundsException.class, () -> HexCodec.toHex(bytes, 2, 2));
    }

    @Test
    void bigEndianCodecPutsTheMostSignificantByteFirst() {
        LengthFormat codec = BigEndianCodec.INSTANCE;
        // Writes at offset 1 and returns the same array, so bytes 0 and 5 stay zero.
        byte[] b = codec.writeInt(0x01020304, new byte[6], 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, b);
        assertEquals(0x01020304, codec.readInt(b, 1));
        assertEquals((short) 0x0102, codec.readShort(b, 1));
        assertEquals(-2L, codec.readLong(codec.writeLong(-2L, new byte[8], 0), 0));
        assertEquals(1.5d, codec.readDouble(codec.writeDouble(1.5d, new byte[8], 0), 0));
        assertEquals('\u00ff', codec.readChar(codec.writeChar('\u00ff', new byte[2], 0), 0));
        assertTrue(codec.readBoolean(codec.writeBoolean(true, new byte[1], 0), 0));
    }
}
