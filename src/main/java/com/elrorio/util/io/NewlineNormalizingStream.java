/*
 * Replaces occurrences of a delimiter byte sequence with a replacement while streaming. Each byte
 * goes to a DelimiterMatcher, and the bytes it releases are forwarded. Bytes still held when the
 * stream closes are written before the wrapped stream is closed.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

public class NewlineNormalizingStream extends OutputStream {

    private static final byte[] CRLF = new byte[] { '\r', '\n' };
    private static final byte[] LF = new byte[] { '\n' };
    private static final byte[] CR = new byte[] { '\r' };
    private final OutputStream out;
    private final byte[] delimiter;
    private final byte[] replacement;
    private final DelimiterMatcher matcher;

    // CRLF is replaced first, then lone CR becomes LF, then every LF becomes the replacement
    public static NewlineNormalizingStream normalizeNewlines(OutputStream out, byte[] replacement) {
        // The returned stream is the CRLF stage, so data passes the CRLF stage, then CR, then LF.
        // Example with replacement CRLF: a\r\nb\rc becomes a\nb\rc, then a\nb\nc, then
        // a\r\nb\r\nc. Running the CR stage first would turn each \r\n into two line breaks.
        out = new NewlineNormalizingStream(out, LF, replacement);
        out = new NewlineNormalizingStream(out, CR, LF);
        out = new NewlineNormalizingStream(out, CRLF, LF);
        return (NewlineNormalizingStream) out;
    }

    public NewlineNormalizingStream(OutputStream out, byte[] delimiter, byte[] replacement) {
        Checks.checkNotNull(out);
        this.out = out;
        Checks.checkAtLeast(delimiter.length, 0L, ("".intern()));
        this.delimiter = delimiter;
        Checks.checkNotNull(replacement);
        this.replacement = replacement;

        this.matcher = new DelimiterMatcher(this.delimiter.length);
    }

    /**
     * Only write(int) is overridden, so array writes reach here one byte at a time through
     * OutputStream's default methods.
     */
    @Override
    public void write(int b) throws IOException {
        matcher.accept(b);

        if (matcher.matches(delimiter)) {
            matcher.reset();
            out.write(replacement);
            return;
        }

        if (!matcher.hasPending()) {
            return;
        }

        out.write(matcher.takePending());
    }

    @Override
    public void flush() throws IOException {
        // Bytes held for a partial match are not written by flush, only by close.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            while (!matcher.isEmpty()) {
                out.write(matcher.takePending() & 0xFF);
            }
        } finally {
            out.close();
        }
    }
}
