package com.elrorio.util;

/**
 * Formats and parses hexadecimal string.
 */
public final class HexCodec implements Codec {

    public static final String DEFAULT_SEPARATOR = ":";

    private final String separator;

    /**
     * Formats byte array into hexadecimal string representation.
     *
     * @param bytes array of bytes to be formatted
     * @return hexadecimal string representation
     * @see #toHex(byte[], String)
     * @nullSafe
     */
    public static String toHex(byte[] bytes) {
        return bytes == null ? "" : toHex(bytes, 0, bytes.length);
    }

    /**
     * Formats byte array into hexadecimal string representation.
     *
     * @param bytes  array of bytes to be formatted
     * @param offset starting position
     * @param size   number of bytes to format
     * @see #toHex(byte[], String)
     * @nullSafe
     */
    public static String toHex(byte[] bytes, int offset, int size) {
        return toHex(bytes, offset, size, DEFAULT_SEPARATOR);
    }

    /**
     * Formats byte array into hexadecimal string representation.
     *
     * @param bytes     array of bytes to be formatted
     * @param separator separator
     * @see #toHex(byte[], int, int, String)
     * @nullSafe
     */
    public static String toHex(byte[] bytes, String separator) {
        return bytes == null ? "" : toHex(bytes, 0, bytes.length, separator);
    }

    /**
     * Formats byte array into hexadecimal string representation.
     *
     * @param bytes     array of bytes to be formatted
     * @param offset    starting position
     * @param size      number of bytes to format
     * @param separator separator
     * @see HexCodec#format(byte[])
     * @nullSafe
     */
    public static String toHex(byte[] bytes, int offset, int size, String separator) {
        HexCodec hex = new HexCodec(separator);
        return hex.formatBytes(bytes, offset, size);
    }

    /**
     * Parses hexadecimal string into byte array.
     *
     * @param hexString hexadecimal formatted bytes to parse
     * @return array of bytes.
     * @see #fromHex(String, String)
     */
    public static byte[] fromHex(String hexString) {
        return fromHex(hexString, DEFAULT_SEPARATOR);
    }

    /**
     * Parses hexadecimal string into byte array.
     *
     * @param hexString hexadecimal formatted bytes to parse
     * @param separator separator
     * @return array of bytes.
     * @see com.elrorio.util.HexCodec#parse(String)
     */
    public static byte[] fromHex(String hexString, String separator) {
        return new HexCodec(separator).parse(hexString);
    }

    public HexCodec(String separator) {
        Checks.checkNotNull(separator);
        this.separator = separator;
    }

    public HexCodec() {
        this(DEFAULT_SEPARATOR);
    }

    /**
     * @nullSafe
     */
    @Override
    public String format(byte[] bytes) {
        return bytes == null ? "" : formatBytes(bytes, 0, bytes.length);
    }


    @Override
    public byte[] parse(String value) {
        Checks.checkNotNull(value);
        if (separator.length() == 0) {
            return parseUnseparated(value);
        }

        String[] values = StringUtils.split(value, separator, false);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) Integer.parseInt(values[i], 16);
        }
        return bytes;
    }

    public String formatBytes(byte[] bytes, int offset, int size) {
        if (bytes == null) {
            return "";
        }

        Checks.checkBounds(bytes, offset, size);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            stringBuilder.append(i > 0 ? separator : "").append((bytes[offset + i] & 0xFF) <= 0xF ? "0" : "").append(Integer.toHexString(bytes[offset + i] & 0xFF));
        }
        return stringBuilder.toString();
    }

    private byte[] parseUnseparated(String value) {
        // an odd trailing digit forms the last byte on its own
        byte[] result = new byte[(value.length() + 1) / 2];

        int index = 0, spos = 0;

        while (spos < value.length()) {
            int endPos = spos + 2;

            endPos = endPos > value.length() ? value.length() : endPos;

            result[index] = (byte) Integer.parseInt(value.substring(spos, endPos), 16);

            spos += 2;
            index++;
        }
        return result;
    }

}
