package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.inet.http.protocol.messages.Header;
import com.elrorio.inet.http.protocol.messages.Headers;

/**
 * Headers that tell how the body of a message is delimited.
 */
public enum ContentHeader
{
    /**
     * Value of <code>Content-Length</code> as a <code>Long</code>, or <code>null</code> without it.
     */
    CONTENT_LENGTH
    {
        @Override
        public Object of(Headers headers)
        {
            String value = last(headers, "Content-Length");
            // Only the last Content-Length counts; a value that is not a number throws
            // NumberFormatException.
            return value == null ? null : Long.valueOf(value.trim());
        }
    },

    /**
     * Whether <code>Transfer-Encoding</code> ends with <code>chunked</code>, as a <code>Boolean</code>.
     */
    TRANSFER_ENCODING_CHUNKED
    {
        @Override
        public Object of(Headers headers)
        {
            String value = last(headers, "Transfer-Encoding");
            // Case is ignored: "gzip, chunked" gives true, "chunked, gzip" gives false.
            return value != null && value.trim().toLowerCase().endsWith("chunked");
        }
    };

    public abstract Object of(Headers headers);

    private static String last(Headers headers, String name)
    {
        // Stays null when the header is absent; when it repeats, the last one wins.
        String value = null;
        for (Header header : headers.toArray())
        {
            if (header.name.equalsIgnoreCase(name))
                value = header.value;
        }
        return value;
    }
}
