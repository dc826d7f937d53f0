/*
 * A request message whose method is always GET; the other parts pass to RequestMessage unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP GET request.
 */
public class GetRequest extends RequestMessage {

    public GetRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("GET", uri, protocolVersion, headers, body);
    }
}
