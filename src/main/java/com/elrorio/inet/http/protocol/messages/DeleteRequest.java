/*
 * A request message whose method is always DELETE; the other parts pass to RequestMessage
 * unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP DELETE request.
 */
public class DeleteRequest extends RequestMessage {

    public DeleteRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("DELETE", uri, protocolVersion, headers, body);
    }
}
