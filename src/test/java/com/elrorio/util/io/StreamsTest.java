/*
 * JUnit tests for the io stream wrappers: byte counting on both sides of a length-limited input,
 * two ways of rewriting line endings, and a pipe that passes bytes from a writer thread to a
 * reader. Each test feeds ASCII text through a wrapper and compares the bytes that come out.
 */
package com.elrorio.util.io;

import com.elrorio.util.IoHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class StreamsTest {

    private static final Charset ASCII = StandardCharsets.US_ASCII;

    private static byte[] ascii(String s) {
        return s.getBytes(ASCII);
    }

    @Test
    void countingStreamsCountWhatALimitedStreamLetsThrough() throws IOException {
        // The limit of 5 lets only "hello" through. After that both read forms return -1 and the
        // count stays at 5.
        CountingInputStream in = new CountingInputStream(
                new LimitedInputStream(new ByteArrayInputStream(ascii("hello world")), 5, true));
        byte[] buf = new byte[20];
        assertEquals(5, in.read(buf, 0, buf.length));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buf, 0, buf.length));
        assertEquals(5, in.getCount());

        ByteArrayOutputStream target = new ByteArrayOutputStream();
        CountingOutputStream out = new CountingOutputStream(target);
        out.write(buf, 0, 5);
        out.write('!');
        // The single-byte write is counted as well, so 5 + 1 = 6 bytes reach the target.
        out.close();
        assertEquals(6, out.getCount());
        assertEquals("hello!", new String(target.toByteArray(), ASCII));
    }

    @Test
    void lineInputStreamTurnsEveryLineEndingIntoTheReplacement() throws IOException {
        // CRLF, a lone CR and a lone LF each become one replacement, including a CR at the very
        // end of the input.
        InputStream in = LineInputStream.wrap(new ByteArrayInputStream(ascii("a\r\nb\rc\nd\r")), ascii("|"));
        assertEquals("a|b|c|d|", new String(IoHelper.readAllBytes(in), ASCII));
        in = LineInputStream.wrap(new ByteArrayInputStream(ascii("a\r\nb\n\nc")), new byte[0]);
        assertEquals("abc", new String(IoHelper.readAllBytes(in), ASCII));
        in = LineInputStream.wrap(new ByteArrayInputStream(ascii("a\r\r\nb")), ascii("|"));
        assertEquals("a||b", new String(IoHelper.readAllBytes(in), ASCII), "a CR, then a CRLF");
    }

    @Test
    void newlineNormalizingStreamWritesOneReplacementPerLineEnding() throws IOException {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        // The written bytes end on a lone CR, and its replacement appears in the output checked
        // after the try block closes the stream.
        try (OutputStream out = NewlineNormalizingStream.normalizeNewlines(target, ascii("\r\n"))) {
            out.write(ascii("a\r\nb\rc\nd\r"));
        }
        assertEquals("a\r\nb\r\nc\r\nd\r\n", new String(target.toByteArray(), ASCII));

        target.reset();
        try (OutputStream out = NewlineNormalizingStream.normalizeNewlines(target, ascii("\n"))) {
            // x, CR, CRLF, y, CR holds three line endings, so three LFs come out.
            out.write(ascii("x\r\r\ny\r"));
        }
        assertEquals("x\n\ny\n", new String(target.toByteArray(), ASCII));
    }

    @Test
    @Timeout(10)
    void blockingPipeHandsBytesToTheReaderUntilClosed() throws Exception {
        // The reader loop below ends only when read returns -1, which needs the writer thread's
        // close.
        BlockingPipe pipe = new BlockingPipe(1);
        Thread writer = new Thread(() -> {
            try {
                byte[] data = ascii("abc");
                pipe.write(data, 0, 3);
                data[0] = 'x'; // the pipe keeps what was written
                // Offset 1 and length 2 write only "de".
                pipe.write(ascii("-de-"), 1, 2);
                pipe.awaitDrained();
                pipe.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[2];
        int n;
        while ((n = pipe.read(buf, 0, buf.length)) != -1) {
            got.write(buf, 0, n);
        }
        // Joining before the assertions makes sure the writer has finished. After close the pipe
        // refuses writes with IOException.
        writer.join();
        assertEquals("abcde", new String(got.toByteArray(), ASCII));
        assertThrows(IOException.class, () -> pipe.write(buf, 0, 1));

        // what was written before the close is still read
        BlockingPipe closedEarly = new BlockingPipe();
        closedEarly.write(ascii("fg"), 0, 2);
        closedEarly.close();
        assertEquals(2, closedEarly.read(buf, 0, buf.length));
        assertEquals(-1, closedEarly.read(buf, 0, buf.length));
    }
}
