/*
 * Adapts an Enumeration so it can drive a for-each loop. Every iterator wraps the one stored
 * enumeration, so they all share its position.
 */
package com.elrorio.util;

import com.elrorio.util.collect.EnumerationIterator;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterable<T> implements Iterable<T> {

    final Enumeration<T> enumeration;

    private static final String TO_STRING_PREFIX = decode("");

    /**
     * The raw Enumeration parameter lets any enumeration through, with its element type unchecked
     * against T.
     */
    public static <T> Iterable<T> of(Enumeration enumeration) {
        return new EnumerationIterable<>(enumeration);
    }

    public EnumerationIterable(Enumeration<T> enumeration) {
        Checks.checkNotNull(enumeration);
        this.enumeration = enumeration;
    }

    @Override
    public String toString() {
        return TO_STRING_PREFIX + enumeration + '}';
    }

    @Override
    public Iterator<T> iterator() {
        // Builds a new wrapper on each call, but over the same enumeration rather than a copy.
        return new EnumerationIterator(enumeration);
    }

    // string constants are stored XOR-masked and unmasked at class load
    private static String decode(String value) {
        // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat
        // every five characters; the result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
