/*
 * A request message whose method is always CONNECT; the other parts pass to RequestMessage
 * unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP CONNECT request.
 */
public class ConnectRequest extends RequestMessage {

    public ConnectRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("CONNECT", uri, protocolVersion, headers, body);
    }
}
