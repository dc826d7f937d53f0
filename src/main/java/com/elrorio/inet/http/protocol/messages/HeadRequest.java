/*
 * A request message whose method is always HEAD; the other parts pass to RequestMessage unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP HEAD request.
 */
public class HeadRequest extends RequestMessage {

    public HeadRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("HEAD", uri, protocolVersion, headers, body);
    }
}
