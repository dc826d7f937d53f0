/*
 * Produces a chunked encoding of source on demand as an InputStream. Each fill, reached only when
 * output is drained, reads whatever one source.read returns (at most bufferSize bytes) and encodes
 * it as one chunk into chunkBuffer, which output then serves. When source reports end of stream,
 * the zero-size last chunk and the trailer block built from headers are written together, and
 * finished stops further work. The headers are read only at that point, so entries added before
 * the source ends are sent as trailers.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;

public class ChunkEncodingInputStream extends InputStream
{
    private final InputStream source;
    private final Headers headers;
    /**
     * Its length caps the data size of each emitted chunk.
     */
    private final byte[] buffer;
    /**
     * This buffer is reused for every fill, and output reads straight from its backing array. Its
     * contents must therefore stay untouched until output is drained, which the available() check
     * in fill ensures.
     */
    private final GrowableByteArray chunkBuffer;
    private final ByteArrayInput output;

    private boolean finished;

    public ChunkEncodingInputStream(InputStream source, int bufferSize, Headers headers)
    {
        Checks.checkNotNull(source);
        this.source = source;
        Checks.checkAtLeast(bufferSize, 0L, strings);
        this.buffer = new byte[bufferSize];
        Checks.checkNotNull(headers);
        this.headers = headers;
        this.chunkBuffer = new GrowableByteArray();
        this.output = ByteArrayInput.empty();
    }

    @Override
    public int read() throws IOException
    {
        fill();
        return output.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        fill();
        return output.read(b, off, len);
    }

    private void fill() throws IOException
    {
        if (output.available() > 0)
            return;

        if (finished)
            return;

        chunkBuffer.reset();
        // A short read simply gives a smaller chunk. For example, 100 bytes become "64", CRLF, the
        // 100 bytes and CRLF.
        int bytesRead = source.read(buffer);

        if (bytesRead != -1)
        {
            Chunk chunk = new Chunk(buffer, 0, bytesRead);
            ChunkCodec.writeValue(chunk, chunkBuffer);
            output.setData(chunkBuffer.getBuffer(), 0, chunkBuffer.size());
            return;
        }

        // Source exhausted: emit the last chunk followed by the trailer headers
        Chunk lastChunk = Chunk.empty(new String[0]);
        // A chunk with no extensions and length 0 is written as the size line "0" and CRLF only,
        // since writeValue skips the data section when the length is zero.
        ChunkCodec.writeValue(lastChunk, chunkBuffer);
        output.setData(chunkBuffer.getBuffer(), 0, chunkBuffer.size());

        HeadersCodec.writeValue(headers.toArray(), chunkBuffer);
        // chunkBuffer was not reset after the last chunk, so this range covers both the last-chunk
        // line and the trailer block with its closing blank line.
        output.setData(chunkBuffer.getBuffer(), 0, chunkBuffer.size());

        // Later fills return at once, so once output drains, reads reach the end of the stream.
        finished = true;
    }

    private static final String strings;
    static
    {
        // Decodes the XOR-encoded string constant
        char[] chars = "".toCharArray();

        for (int c = 0; c < chars.length; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[c] = (char) (chars[c] ^ key);
        }

        strings = new String(chars).intern();
    }
}
