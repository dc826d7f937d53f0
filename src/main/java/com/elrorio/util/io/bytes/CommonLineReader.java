/*
 * Reads lines from a byte stream one byte at a time and treats CR, LF and CR LF each as a single
 * line end. Each line comes back without its terminator, as a byte array, as a String in a given
 * charset, or copied into a caller's array. previousChar carries the last byte seen across calls,
 * which is how an LF right after a CR is skipped at the start of the next read; consumeLF does
 * that skip at once instead. The shared growable buffer is reset by every buffer-based readLine,
 * and lines longer than maxLineLength come back in pieces of that length.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.GrowableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

@ApiMarker
public class CommonLineReader implements AutoCloseable {

    private static final int CR = 13;
    private static final int LF = 10;
    private final InputStream in;
    private final int maxLineLength;
    private final GrowableByteArray buffer;
    /**
     * Starts at 0, so an LF at the very start of the stream ends an empty line rather than being
     * skipped as the tail of CR LF.
     */
    private int previousChar;
    private static final String[] strings;

    // XOR-decodes the string constants
    static {
        String[] encoded = {"", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 17;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    public CommonLineReader(InputStream in, int maxLineLength) {
        Checks.checkNotNull(in);
        this.in = in;
        // Zero is accepted, but the loop reads one byte before checking the limit, so with zero
        // every returned line holds at most one byte.
        Checks.checkAtLeast(maxLineLength, 0L, strings[4]);
        this.maxLineLength = maxLineLength;
        buffer = new GrowableByteArray();
    }

    public CommonLineReader(InputStream in) {
        // Integer.MAX_VALUE makes the length limit practically unreachable.
        this(in, Integer.MAX_VALUE);
    }

    public byte[] readLine() throws IOException {
        buffer.reset();
        int read;
        do {
            // End of stream returns the bytes gathered so far as a final line, or null when none
            // were gathered; a terminated empty line comes back as an empty array, not null.
            if ((read = in.read()) == -1) {
                if (!buffer.isEmpty()) {
                    return makeLine();
                } else {
                    return null;
                }
            }

            // A CR ends the line at once without reading ahead, so this never blocks waiting for
            // the byte after CR; a following LF is recognised through previousChar on the next
            // call.
            if (read == CR) {
                previousChar = read;
                return makeLine();
            }

            if (read == LF) {
                // Example: for "a\r\nb" the first call returns "a" at the CR; the second reads the
                // LF, sees the stored CR, skips it, then gathers "b" and returns it at end of
                // stream.
                if (previousChar == CR) {
                    previousChar = read;
                    continue;
                }

                if (read == LF) {
                    previousChar = read;
                    return makeLine();
                }
            }

            previousChar = read;
            buffer.write(read);
        } while (buffer.size() < maxLineLength);

        return makeLine();
    }

    /**
     * These helpers turn the null end-of-stream result into EOFException for callers that require
     * a line.
     */
    public static byte[] readLine(CommonLineReader input) throws IOException {
        byte[] line = input.readLine();
        if (line == null) {
            throw new EOFException();
        }
        return line;
    }

    public static String readLine(CommonLineReader input, Charset charset) throws IOException {
        String line = input.readLine(charset);
        if (line == null) {
            throw new EOFException();
        }
        return line;
    }

    /**
     * Same line-end rules, but bytes go straight into buff: -1 means end of stream with nothing
     * read, 0 an empty line, and a line longer than buff.length is cut at that length.
     */
    public int readLine(byte[] buff) throws IOException {
        int count = 0;
        int read;
        do {
            if ((read = in.read()) == -1) {
                return count != 0 ? count : -1;
            }

            if (read == CR) {
                previousChar = read;
                return count;
            }

            if (read == LF) {
                if (previousChar == CR) {
                    previousChar = read;
                    continue;
                }

                if (read == LF) {
                    previousChar = read;
                    return count;
                }
            }

            previousChar = read;
            buff[count++] = (byte) read;
        } while (count < buff.length); // stop when no space is left in the buffer

        return count;
    }

    /**
     * Mirrors the byte-array readLine step for step and only decodes the gathered bytes with the
     * charset at the end.
     */
    public String readLine(Charset charset) throws IOException {
        buffer.reset();
        int read;
        do {
            if ((read = in.read()) == -1) {
                if (!buffer.isEmpty()) {
                    return makeLine(charset);
                } else {
                    return null;
                }
            }

            if (read == CR) {
                previousChar = read;
                return makeLine(charset);
            }

            if (read == LF) {
                if (previousChar == CR) {
                    previousChar = read;
                    continue;
                }

                if (read == LF) {
                    previousChar = read;
                    return makeLine(charset);
                }
            }

            previousChar = read;
            buffer.write(read);
        } while (buffer.size() < maxLineLength);

        return makeLine(charset);
    }

    private byte[] makeLine() {
        // Only the first size() bytes of the backing array belong to the line.
        return ArrayUtils.copyOfRange(buffer.getBuffer(), 0, buffer.size());
    }

    private String makeLine(Charset charset) {
        // Decoding happens on the raw bytes, so a line split by maxLineLength can cut a multi-byte
        // character between two results.
        return new String(buffer.getBuffer(), 0, buffer.size(), charset);
    }

    @Override
    public void close() {
        IoHelper.closeQuietly(in);
        buffer.reset();
    }

    /**
     * Reads one byte after a CR so the stream sits past a CR LF pair; marking the LF as consumed
     * stops the next readLine from skipping another. A byte other than LF is read and discarded
     * here, since no mark/reset is used.
     */
    public void consumeLF() throws IOException {
        if (previousChar == CR) {
            int next = in.read();
            if (next == LF) { // remember that the LF after CR has been consumed
                previousChar = LF;
            }
        }
    }

    @Override
    public String toString() {
        return strings[1] +
                in +
                strings[3] + maxLineLength +
                strings[2] + buffer +
                strings[0] + previousChar +
                '}';
    }
}
