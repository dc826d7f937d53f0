/*
 * Reads and writes single chunks in HTTP chunked transfer coding. readValue parses the size line
 * (a hex length plus optional extension tokens) through readHeader, reads exactly that many data
 * bytes in blocks and then consumes the two bytes that end the data section. A missing line or a
 * zero size makes readValue return null, which leaves the stream positioned at the trailer section
 * for the caller. writeValue emits the hex size line with each extension prefixed by ';', then the
 * data and CRLF, except for an empty chunk, where only the size line is written. The class holds
 * no state beyond its constants.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.IoHelper;
import com.elrorio.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ChunkCodec
{
    private static final byte[] crlf = new byte[] {'\r', '\n'};
    private static final int hexRadix = 16;
    private static final int readBlockSize = 8192;

    public static Chunk readValue(InputStream input) throws IOException
    {
        Header header = readHeader(input);
        // The last chunk (size 0) has no data section: the trailers follow it
        if (header == null || header.length == 0)
            return null;

        // readHeader has already consumed the size line, so the stream now sits at the first data
        // byte.
        byte[] data = readData(input, header.length);
        // Two bytes are consumed here so that the next readValue call starts on the following size
        // line.
        skipCrlf(input);

        return new Chunk(data, 0, data.length, header.extensions);
    }

    /**
     * Collects exactly length bytes in blocks of at most readBlockSize. For example, 20000 bytes
     * are read as 8192, 8192 and 3616. The initial capacity is capped so that a large declared
     * size does not allocate its full buffer up front.
     */
    private static byte[] readData(InputStream input, int length) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, readBlockSize));
        int remaining = length;
        while (remaining > 0)
        {
            byte[] block = IoHelper.readFully(new byte[Math.min(remaining, readBlockSize)], input);
            data.write(block, 0, block.length);
            // The loop ends when remaining reaches zero, so the result holds exactly the declared
            // number of bytes.
            remaining -= block.length;
        }
        return data.toByteArray();
    }

    public static void writeValue(Chunk chunk, OutputStream output) throws IOException
    {
        writeHeader(chunk, output);

        // An empty chunk has no data section
        if (chunk.length <= 0)
            return;

        output.write(chunk.data, chunk.offset, chunk.length);
        output.write(crlf);
    }

    /**
     * Returns null only when IoHelper.readUntil yields no line. Otherwise tokens[0] is parsed as
     * hex: a line of "1a" gives length 26. A token that is not hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static Header readHeader(InputStream input) throws IOException
    {
        byte[] line = IoHelper.readUntil(input, crlf, false);
        if (line == null)
            return null;

        String[] tokens = StringUtils.removeEmpty(StringUtils.split(new String(line, StandardCharsets.US_ASCII), "", false));
        int contentLength = Integer.parseInt(tokens[0], hexRadix);
        // Integer.parseInt accepts a leading '-', so a size such as "-5" parses and must be
        // rejected here.
        if (contentLength < 0)
            throw new IOException("Invalid chunk size: " + tokens[0]);
        // Tokens after the size are kept in order as the chunk's extensions; a bare size gives an
        // empty array rather than null.
        String[] extensions = tokens.length > 1
                ? ArrayUtils.copyFrom(tokens, 1, new String[tokens.length - 1])
                : new String[0];

        return new Header(contentLength, extensions);
    }

    /**
     * Builds the size line from chunk.length in lowercase hex. A 26-byte chunk with extension
     * "name=value" produces "1a;name=value" followed by CRLF. A zero-length chunk yields "0", the
     * last-chunk line.
     */
    private static void writeHeader(Chunk chunk, OutputStream output) throws IOException
    {
        StringBuilder stringBuilder = new StringBuilder(Integer.toString(chunk.length, hexRadix));

        for (String extension : chunk.extensions)
        {
            stringBuilder = stringBuilder.append(';').append(extension);
        }

        String line = stringBuilder.toString();
        byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
        output.write(bytes);
        output.write(crlf);
    }

    /**
     * Reads and discards crlf.length bytes, that is, two.
     */
    private static void skipCrlf(InputStream input) throws IOException
    {
        int crlfCounter = 0;
        while (crlfCounter < crlf.length)
        {
            IoHelper.readUnsignedByte(input);
            crlfCounter++;
        }
    }

    private ChunkCodec() {}

    /**
     * Pairs the parsed chunk size with the extension tokens that followed it on the size line.
     */
    private static class Header
    {
        public final int length;
        public final String[] extensions;

        private Header(int length, String... extension)
        {
            this.length = length;
            this.extensions = extension;
        }

        @Override
        public String toString()
        {
            return strings[0] + length + strings[1] + Arrays.toString(this.extensions) + '}';
        }

        private static final String[] strings;
        static
        {
            // Decodes the XOR-encoded string constants
            String[] encoded = {"", ""};
            String[] decoded = new String[encoded.length];

            for (int n = 0; n < encoded.length; n++)
            {
                char[] chars = encoded[n].toCharArray();

                for (int c = 0; c < chars.length; c++)
                {
                    int key;
                    switch (c % 5)
                    {
                        case 0:
                            key = 103;
                            break;
                        case 1:
                            key = 59;
                            break;
                        case 2:
                            key = 110;
                            break;
                        case 3:
                            key = 64;
                            break;
                        default:
                            key = 33;
                            break;
                    }
                    chars[c] = (char) (chars[c] ^ key);
                }

                decoded[n] = new String(chars).intern();
            }

            strings = decoded;
        }
    }
}
