/*
 * A request message whose method is always PATCH; the other parts pass to RequestMessage
 * unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP PATCH request.
 */
public class PatchRequest extends RequestMessage {

    public PatchRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("PATCH", uri, protocolVersion, headers, body);
    }
}
