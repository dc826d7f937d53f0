/*
 * Reads and writes header blocks as US-ASCII lines ended by CRLF, with an empty line closing the
 * block. readValue reads lines through LineCodec into HeaderBuilder entries and appends any line
 * starting with a space or tab to the previous header's value. It stops at an empty line or at end
 * of stream and returns the headers in the order read. writeValue renders each header through the
 * strings format with name then value, and finishes with the blank line.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.inet.http.protocol.messages.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class HeadersCodec
{
    public static Header[] readValue(InputStream input) throws IOException
    {
        String rawHeader;
        List<HeaderBuilder> headers = new LinkedList<>();
        HeaderBuilder current = null;

        while ((rawHeader = LineCodec.readStringCRLF(StandardCharsets.US_ASCII, input)) != null)
        {
            int rawHeaderLen = rawHeader.length();
            // The blank line's CRLF has already been consumed, so the stream is left just past the
            // header block.
            if (rawHeaderLen <= 0)
                break;

            if (current != null)
            {
                // Folding is only recognised after a header exists. A first line that starts with
                // whitespace goes through the name/value split below.
                boolean continueLine = rawHeader.startsWith(" ");
                if (!continueLine)
                    continueLine = rawHeader.startsWith("\t");

                // A folded line continues the value of the previous header
                if (continueLine)
                {
                    // The trimmed continuation is appended with no separator. "X-A: one" followed
                    // by "  two" gives the value "onetwo".
                    current.value.append(rawHeader.trim());
                    continue;
                }
            }

            // A line with no ':' gives -1 here, and the substring call below then throws
            // StringIndexOutOfBoundsException.
            int separator = rawHeader.indexOf(':');
            String name = rawHeader.substring(0, separator).trim();
            // Both parts are trimmed. "X-Id : 42 " gives name "X-Id" and value "42". Only the
            // first ':' splits, so later colons stay in the value.
            String value = rawHeader.substring(separator + 1).trim();
            current = new HeaderBuilder(name, value);

            // Repeated names become separate entries in arrival order.
            headers.add(current);
        }

        int headersCount = headers.size();
        Header[] items = new Header[headersCount];

        int c = 0;
        for (HeaderBuilder builder : headers)
        {
            items[c++] = builder.build();
        }

        return items;
    }

    /**
     * Takes name and value from each header. An empty array writes only the terminating CRLF.
     */
    public static void writeValue(Header[] headers, OutputStream output) throws IOException
    {
        for (Header header : headers)
        {
            String rendered = String.format(strings, header.name, header.value);
            LineCodec.writeStringCRLF(rendered, StandardCharsets.US_ASCII, output);
        }

        // The blank line ends the block, as readValue expects.
        LineCodec.writeCRLF(output);
    }

    private HeadersCodec() {}

    private static final String strings;
    /**
     * Keeps the value in a StringBuilder so folded lines can be appended before build creates the
     * Header.
     */
    private static class HeaderBuilder
    {
        public final String name;
        public final StringBuilder value;

        private HeaderBuilder(String name, String value)
        {
            this.name = name;
            this.value = new StringBuilder(value);
        }

        public Header build()
        {
            return new Header(name, value.toString());
        }
    }
    static
    {
        // Decodes the XOR-encoded header line format
        char[] chars = "".toCharArray();

        for (int c = 0; c < chars.length; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[c] = (char) (chars[c] ^ key);
        }

        strings = new String(chars).intern();
    }
}
