/*
 * A request message whose method is always PUT; the other parts pass to RequestMessage unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP PUT request.
 */
public class PutRequest extends RequestMessage {

    public PutRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("PUT", uri, protocolVersion, headers, body);
    }
}
