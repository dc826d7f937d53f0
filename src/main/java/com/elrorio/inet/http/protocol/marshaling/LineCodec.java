/*
 * Provides line-level I/O for the HTTP codecs. The write methods emit bytes, or a string encoded
 * in a given charset, followed by a delimiter (CRLF unless one is passed). The read methods
 * consume one byte at a time until the buffered bytes end with a delimiter, so nothing after the
 * delimiter is taken from the stream. They return the line without its delimiter, or null when the
 * stream ends before any byte. Lines are capped at maxLineLength bytes; a longer line comes back
 * cut at the cap, with the rest left for the next read.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class LineCodec
{
    private static final byte[] crlf = {'\r', '\n'};
    private static final byte[] space = {'\u0020'};
    /**
     * Once 65536 bytes are buffered without a delimiter, the read stops and returns them as they
     * are.
     */
    private static final int maxLineLength = 65536;

    public static void writeBytes(byte[] bytes, byte[] delimiter, OutputStream output) throws IOException
    {
        output.write(bytes);
        output.write(delimiter);
    }

    public static void writeBytesCRLF(byte[] bytes, OutputStream output) throws IOException
    {
        writeBytes(bytes, crlf, output);
    }

    public static void writeString(String string, Charset charset, byte[] delimiter, OutputStream output) throws IOException
    {
        byte[] bytes = string.getBytes(charset);
        writeBytes(bytes, delimiter, output);
    }

    public static void writeStringCRLF(String string, Charset charset, OutputStream output) throws IOException
    {
        writeString(string, charset, crlf, output);
    }

    public static void writeCRLF(OutputStream output) throws IOException
    {
        output.write(crlf);
    }

    public static byte[] readBytes(byte[] delimiter, InputStream input) throws IOException
    {
        GrowableByteArray data = new GrowableByteArray();
        boolean foundDelimiter = false;
        int value;

        // Reading single bytes matters because callers such as the chunk codecs read raw data
        // straight after a line, and a buffered read would swallow it.
        while ((value = input.read()) != -1)
        {
            data.write(value);
            // The suffix is checked after every byte. For "ab\r\n", the match occurs on the fourth
            // byte.
            if (ArrayUtils.endsWith(data.getBuffer(), delimiter, data.size()))
            {
                foundDelimiter = true;
                break;
            }

            int alreadyRead = data.size();
            if (alreadyRead >= maxLineLength)
                break;
        }

        // Nothing read before the end of the stream
        if (value == -1 && data.size() == 0)
            return null;

        // For "ab\r\n", the size is 4 minus 2, giving "ab". A line ended by the cap or by end of
        // stream keeps all its bytes.
        int lineLength = foundDelimiter ? data.size() - delimiter.length : data.size();
        byte[] line = new byte[lineLength];
        // The result holds only the first lineLength bytes of the growable buffer, not its whole
        // backing array.
        line = ArrayUtils.copyFrom(data.getBuffer(), 0, line);
        return line;
    }

    /**
     * Variants are tested in array order after each byte, and the first match wins. With {"\n",
     * "\r\n"}, input "a\r\n" matches "\n" first and returns "a\r".
     */
    public static byte[] readBytes(byte[][] delimiterVariants, InputStream input) throws IOException
    {
        GrowableByteArray data = new GrowableByteArray();
        byte[] matchedDelimiter = null;
        int value;

        search:
        while ((value = input.read()) != -1)
        {
            data.write(value);

            for (byte[] delimiter : delimiterVariants)
            {
                boolean foundDelimiter = ArrayUtils.endsWith(data.getBuffer(), delimiter, data.size());
                if (foundDelimiter)
                {
                    matchedDelimiter = delimiter;
                    // The labeled break leaves both the variant loop and the read loop on the
                    // first match.
                    break search;
                }
            }

            int alreadyRead = data.size();
            if (alreadyRead >= maxLineLength)
                break;
        }

        // Nothing read before the end of the stream
        if (value == -1 && data.size() == 0)
            return null;

        int lineLength = matchedDelimiter != null ? data.size() - matchedDelimiter.length : data.size();
        byte[] line = new byte[lineLength];
        line = ArrayUtils.copyFrom(data.getBuffer(), 0, line);
        return line;
    }

    /**
     * Decodes a CRLF-terminated line in the given charset and passes null through at end of
     * stream.
     */
    public static String readStringCRLF(Charset charset, InputStream input) throws IOException
    {
        byte[] bytes = readBytesCRLF(input);
        return bytes != null ? new String(bytes, charset) : null;
    }

    /**
     * Reads up to the next single space, for example one token of a space-separated line.
     */
    public static String readStringSpace(Charset charset, InputStream input) throws IOException
    {
        byte[] bytes = readBytesSpace(input);
        return bytes != null ? new String(bytes, charset) : null;
    }

    public static byte[] readBytesCRLF(InputStream inputStream) throws IOException
    {
        return readBytes(crlf, inputStream);
    }

    public static byte[] readBytesSpace(InputStream inputStream) throws IOException
    {
        return readBytes(space, inputStream);
    }

    private LineCodec() {}
}
