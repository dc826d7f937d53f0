/*
 * Writes and reads byte strings ended by a delimiter byte sequence. Writing emits the bytes and
 * then the delimiter. Reading pulls one byte at a time, checks after each byte whether the data
 * now ends with the delimiter, and drops the delimiter from the result. readInto fills a caller's
 * array up to a length limit, readStringUntil grows its own buffer and decodes with a charset, and
 * readString stops at CR, LF or CR LF instead, using mark/reset to look past a CR. An instance
 * fixes one delimiter and charset and delegates to readStringUntil and writeString.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class DelimitedStringCodec implements Codec<String> {

    private final byte[] delimiter;
    private final Charset charset;

    /**
     * Nothing is escaped, so a value that contains the delimiter bytes is read back split at that
     * point.
     */
    public static void writeWithDelimiter(byte[] bytes, int index, int count, byte[] delimiter, OutputStream out) throws IOException {
        out.write(bytes, index, count);
        out.write(delimiter);
    }

    public static void writeWithDelimiter(byte[] bytes, byte[] delimiter, OutputStream out) throws IOException {
        writeWithDelimiter(bytes, 0, bytes.length, delimiter, out);
    }

    public static void writeString(String value, byte[] delimiter, Charset charset, OutputStream out) throws IOException {
        writeWithDelimiter(value.getBytes(charset), delimiter, out);
    }

    /**
     * Stops at the delimiter, after length bytes, or at end of stream. Example: delimiter ";" and
     * input "ab;c" reads a, b, ; and gets count 3, matches, and returns 2; the ';' stays in buffer
     * at index + 2 and "c" stays in the stream.
     */
    public static int readInto(byte[] buffer, int index, int length, byte[] delimiter, InputStream in) throws IOException {
        int count = 0;
        int read;
        int position = index;
        boolean delimiterFound = false;
        boolean valueRead = false;
        while (!isEof(read = in.read())) {
            valueRead = true;
            buffer[position++] = (byte) read;
            count++;
            if (matchesDelimiter(buffer, count, index + count, delimiter)) {
                delimiterFound = true;
                break;
            }

            // A delimiter cut by the limit is not recognised: with length 3, delimiter CR LF and
            // input "ab" CR LF, this returns 3 including the CR and leaves the LF unread.
            if (count >= length) {
                break;
            }
        }

        if (delimiterFound) {
            count -= delimiter.length;
        }
        // A delimiter with no bytes before it returns 0, which is distinct from -1 for a stream
        // that was already at its end.
        return valueRead ? count : -1;
    }

    public static int readInto(byte[] buffer, byte[] delimiter, InputStream in) throws IOException {
        return readInto(buffer, 0, buffer.length, delimiter, in);
    }

    public static String readStringUntil(byte[] delimiter, Charset charset, InputStream in) throws IOException {
        GrowableByteArray buffer = new GrowableByteArray();
        int read;
        while (!isEof(read = in.read())) {
            buffer.write(read);
            if (endsWithDelimiter(buffer, delimiter)) {
                break;
            }
        }

        // After a break on the delimiter, read holds its last byte rather than -1, so the
        // delimiter is trimmed; with delimiter ", " and input "x, y", size 3 drops to 1, giving
        // "x".
        if (!isEof(read)) {
            buffer.setSize(buffer.size() - delimiter.length);
        }
        // null only when the stream ended with nothing read; a final value with no delimiter is
        // returned as it stands.
        return isEof(read) && buffer.isEmpty() ? null : new String(buffer.getBuffer(), 0, buffer.size(), charset);
    }

    private static boolean isEof(int read) {
        return read == -1;
    }

    private static boolean matchesDelimiter(byte[] bytes, int count, int offset, byte[] delimiter) {
        // Requiring count >= delimiter.length keeps the match from reaching before this value's
        // first byte, that is, before index in the caller's array.
        return count >= delimiter.length && ArrayUtils.endsWith(bytes, delimiter, offset);
    }

    private static boolean endsWithDelimiter(GrowableByteArray buffer, byte[] delimiter) {
        return buffer.size() >= delimiter.length && ArrayUtils.endsWith(buffer.getBuffer(), delimiter, buffer.size());
    }

    /**
     * Both this and consumeLineFeed read the last byte, so they are only called after a write,
     * when the buffer is non-empty.
     */
    private static boolean endsWithLineBreak(GrowableByteArray buffer) {
        byte lastByte = buffer.getBuffer()[buffer.size() - 1];
        return lastByte == '\r' || lastByte == '\n';
    }

    private static void consumeLineFeed(GrowableByteArray buffer, InputStream in) throws IOException {
        byte lastByte = buffer.getBuffer()[buffer.size() - 1];
        if (lastByte != '\r') {
            return;
        }

        // mark(1) lets one byte be put back: if the byte after CR is not LF, reset returns it to
        // the stream for the next read, while an LF is consumed so CR LF counts as one line end.
        in.mark(1);
        int read = in.read();
        if (isEof(read)) {
            return;
        }

        if (read != '\n') {
            in.reset();
        }
    }

    private static final String message;

    // XOR-decodes the string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }

    public static String readString(Charset charset, InputStream in) throws IOException {
        // consumeLineFeed needs mark/reset, so a stream without it is rejected before anything is
        // read.
        if (!in.markSupported()) {
            throw new IOException(message);
        }
        GrowableByteArray buffer = new GrowableByteArray();
        int read;
        while (!isEof(read = in.read())) {
            buffer.write(read);
            if (endsWithLineBreak(buffer)) {
                consumeLineFeed(buffer, in);
                break;
            }
        }

        if (!isEof(read)) {
            // Exactly one byte, the CR or LF, is trimmed, because the LF after a CR is never
            // appended.
            buffer.setSize(buffer.size() - 1);
        }
        // An empty line gives "", and null means the stream ended with nothing read.
        return isEof(read) && buffer.isEmpty() ? null : new String(buffer.getBuffer(), 0, buffer.size(), charset);
    }

    public DelimitedStringCodec(byte[] delimiter, Charset charset) {
        Checks.checkNotNull(delimiter);
        // The array is stored as given, so later changes to it by the caller change what reads and
        // writes use.
        this.delimiter = delimiter;
        Checks.checkNotNull(charset);
        this.charset = charset;
    }

    @Override
    public String read(InputStream in) throws IOException {
        return readStringUntil(delimiter, charset, in);
    }

    @Override
    public void write(String object, OutputStream out) throws IOException {
        writeString(object, delimiter, charset, out);
    }
}
