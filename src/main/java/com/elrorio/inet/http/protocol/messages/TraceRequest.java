/*
 * A request message whose method is always TRACE; the other parts pass to RequestMessage
 * unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP TRACE request.
 */
public class TraceRequest extends RequestMessage {

    public TraceRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("TRACE", uri, protocolVersion, headers, body);
    }
}
