package com.elrorio.util;

/**
 * Formats bytes as text and parses the text back into the same bytes.
 */
public interface Codec {

    String format(byte[] bytes);

    byte[] parse(String value);
}
