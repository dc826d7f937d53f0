/*
 * Rewrites a byte stream so that each occurrence of a delimiter sequence comes out as a
 * replacement sequence, matching one byte at a time. When a byte equals the delimiter's first
 * byte, matchDelimiter reads ahead from the source and loads pushback with one of three things:
 * the replacement, the partial match up to a mismatching byte, or a partial match cut off by end
 * of stream. read serves pushback before taking new input. A mismatching byte is held back and
 * examined again, since it may itself start a delimiter.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

public class LineInputStream extends InputStream  {

    private static final String DELIMITER_CHECK_MESSAGE = decode("");

    private static final byte[] CRLF = new byte[]{'\r', '\n'};
    private static final byte[] LF = new byte[]{'\n'};
    private static final byte[] CR = new byte[]{'\r'};

    private final InputStream source;
    private final byte[] delimiter;
    private final byte[] replacement;
    private final ByteArrayInput pushback;
    /**
     * Collects a candidate match and never holds more than delimiter.length bytes. pushback reads
     * straight from its array, so it is only reset once pushback is drained.
     */
    private final GrowableByteArray lineBuffer;
    // the byte that broke off a partial delimiter, to be examined again
    private int held = -1;

    public static LineInputStream wrap(InputStream source, byte[] replacement) {
        // The inner layer turns CRLF into LF, the middle turns a lone CR into LF, and the outer
        // turns each LF into replacement. So "a\r\nb\rc" yields a, replacement, b, replacement, c.
        return new LineInputStream(new LineInputStream(new LineInputStream(source, CRLF, LF), CR, LF), LF, replacement);
    }

    public LineInputStream(InputStream source, byte[] delimiter, byte[] replacement) {
        Checks.checkNotNull(source);
        this.source = source;
        Checks.checkGreater(delimiter.length, 0L, DELIMITER_CHECK_MESSAGE);
        this.delimiter = delimiter;
        Checks.checkNotNull(replacement);
        this.replacement = replacement;
        this.pushback = new ByteArrayInput(new byte[0]);
        this.lineBuffer = new GrowableByteArray(this.delimiter.length);
    }

    @Override
    public int read() throws IOException {
        int current = pushback.read();
        if (current != -1) {
            return current;
        }
        current = next();
        while (current != -1
                && current == delimiter[0]) {
            matchDelimiter(current);
            current = pushback.read();
            if (current != -1) {
                return current;
            }
            // an empty replacement gives nothing: go on with the next byte
            current = next();
        }
        return current;
    }

    private int next() throws IOException {
        int current = held;
        held = -1;
        return current != -1 ? current : source.read();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private void matchDelimiter(int current) throws IOException {
        lineBuffer.reset();
        lineBuffer.write(current);

        // Reads from source directly rather than through next(), because the caller has already
        // taken any held byte. The loop ends on a full match, at end of stream or at the first
        // mismatch.
        for (int i = 1; i < delimiter.length && (current = source.read()) != -1; i++) {
            lineBuffer.write(current);
            if (current != delimiter[i]) {
                // Pushes back everything except the mismatching byte: for delimiter CRLF and input
                // \r followed by x, pushback gets \r and x is held.
                pushback.setData(lineBuffer.getBuffer(), 0, lineBuffer.size() - 1);
                held = current;
                return;
            }
        }

        // A one-byte delimiter never enters the loop, so current is still the matched byte and the
        // replacement is used.
        if (current != -1) {
            pushback.setData(replacement, 0, replacement.length);
        } else {
            // End of stream in the middle of a match passes the partial bytes through unchanged.
            pushback.setData(lineBuffer.getBuffer(), 0, lineBuffer.size());
        }
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
