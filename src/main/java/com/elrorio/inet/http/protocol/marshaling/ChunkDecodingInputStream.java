/*
 * Decodes a chunked body read from source into a plain byte stream. Each read first calls fill,
 * which loads the next chunk's data into buffer only when buffer is drained. When
 * ChunkCodec.readValue signals the last chunk, the trailer headers are read from source and
 * appended to the shared Headers object, and eof is set. Trailers therefore appear in headers only
 * after the body has been read to its end.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.inet.http.protocol.messages.Header;
import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;

import java.io.IOException;
import java.io.InputStream;

public class ChunkDecodingInputStream extends InputStream
{
    private final InputStream source;
    private final Headers headers;
    private final ByteArrayInput buffer;

    private boolean eof;

    public ChunkDecodingInputStream(InputStream source, Headers headers)
    {
        Checks.checkNotNull(source);
        this.source = source;
        Checks.checkNotNull(headers);
        this.headers = headers;
        this.buffer = ByteArrayInput.empty();
    }

    @Override
    public int read() throws IOException
    {
        fill();
        return buffer.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        fill();
        return buffer.read(b, off, len);
    }

    /**
     * Pulls a new chunk only when the buffer is drained. After eof is set, the buffer stays empty
     * and every read is answered from it alone.
     */
    private void fill() throws IOException
    {
        if (buffer.available() > 0)
            return;

        if (!eof)
        {
            // One call consumes a chunk's size line, its data and the two bytes after it, so
            // source is left at the next size line.
            Chunk chunk = ChunkCodec.readValue(source);
            if (chunk != null)
            {
                buffer.setData(chunk.data, chunk.offset, chunk.length);
                return;
            }

            // No more chunks: read the trailer headers
            Header[] rawHeaders = HeadersCodec.readValue(source);
            for (Header header : rawHeaders)
            {
                // Trailers are appended to the headers passed to the constructor. Any header with
                // a name already present is added, not merged.
                headers.add(header);
            }
            // Set after the trailers are consumed, so later fills never touch source again.
            eof = true;
        }
    }
}
