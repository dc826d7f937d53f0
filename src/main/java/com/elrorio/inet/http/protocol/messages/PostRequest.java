/*
 * A request message whose method is always POST; the other parts pass to RequestMessage unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP POST request.
 */
public class PostRequest extends RequestMessage {

    public PostRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("POST", uri, protocolVersion, headers, body);
    }
}
