/*
 * Writes request messages as a request line and headers, and parses a status line and headers into
 * a response message; line and header syntax go through LineCodec and HeadersCodec.
 */
package com.elrorio.inet.http.protocol.marshaling;

import com.elrorio.inet.http.protocol.messages.Header;
import com.elrorio.inet.http.protocol.messages.Message;
import com.elrorio.inet.http.protocol.messages.RequestMessage;
import com.elrorio.inet.http.protocol.messages.ResponseMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Client end of HTTP/1.1: writes requests and reads responses.
 * <p>
 * The body of a request is written with it, unless the request expects <code>100-continue</code>: then the
 * caller sends it after the intermediate response. The body of a response is the stream it was read from,
 * positioned after the headers.
 */
public class ClientCodec implements Codec<Message>
{
    private static final int bufferSize = 8192;

    public static Codec<Message> defaultCodec()
    {
        return new ClientCodec();
    }

    @Override
    public void write(Message message, OutputStream output) throws IOException
    {
        // Only requests can be written; any other message fails the argument check, with the
        // message's text as detail.
        Checks.checkArgument(message instanceof RequestMessage, String.valueOf(message));
        RequestMessage request = (RequestMessage) message;

        // Example: method GET, uri /a and version HTTP/1.1 give the line "GET /a HTTP/1.1".
        String requestLine = request.method + ' ' + request.uri + ' ' + request.protocolVersion;
        LineCodec.writeStringCRLF(requestLine, StandardCharsets.US_ASCII, output);
        HeadersCodec.writeValue(request.headers, output);

        if (!expectsContinue(request.headers))
            IoHelper.copy(request.body, output, bufferSize);
    }

    @Override
    public Message read(InputStream input) throws IOException
    {
        String statusLine = LineCodec.readStringCRLF(StandardCharsets.US_ASCII, input);
        if (statusLine == null)
            throw new EOFException();

        // HTTP-version SP status-code SP reason-phrase
        int versionEnd = statusLine.indexOf(' ');
        // With no space, versionEnd is -1 and this searches from index 0; its result is unused,
        // since the line is rejected next.
        int statusEnd = statusLine.indexOf(' ', versionEnd + 1);
        if (versionEnd < 0)
            throw new IOException(statusLine);

        String protocolVersion = statusLine.substring(0, versionEnd);
        // Example: "HTTP/1.1 200 OK" gives status "200" and reason "OK"; "HTTP/1.1 204" has no
        // second space, so the status is the rest and the reason is empty.
        String statusCode = statusEnd < 0 ? statusLine.substring(versionEnd + 1)
                : statusLine.substring(versionEnd + 1, statusEnd);
        String reasonPhrase = statusEnd < 0 ? "" : statusLine.substring(statusEnd + 1);
        int code;
        try
        {
            code = Integer.parseInt(statusCode.trim());
        }
        catch (NumberFormatException e)
        {
            throw new IOException(statusLine, e);
        }

        Header[] headers = HeadersCodec.readValue(input);
        // The input itself becomes the body; nothing here bounds it to the body's length, so the
        // reader must delimit it from the headers.
        return new ResponseMessage(protocolVersion, code, reasonPhrase, headers, input);
    }

    private static boolean expectsContinue(Header[] headers)
    {
        for (Header header : headers)
        {
            // Any one matching header is enough; name and trimmed value are compared ignoring
            // case, so "expect: 100-Continue " also holds back the body.
            if (header.name.equalsIgnoreCase("Expect") && header.value.trim().equalsIgnoreCase("100-continue"))
                return true;
        }
        return false;
    }
}
