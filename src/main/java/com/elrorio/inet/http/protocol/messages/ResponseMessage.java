package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP response: protocol version, status, headers and the stream its body is read from.
 */
public class ResponseMessage extends Message {

    public final int statusCode;
    public final String reasonPhrase;

    public ResponseMessage(String protocolVersion, int statusCode, String reasonPhrase, Header[] headers,
                           InputStream body) {
        super(protocolVersion, headers, body);
        // statusCode and reasonPhrase are not checked; ClientCodec passes an empty reason when the
        // status line has none.
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
}
