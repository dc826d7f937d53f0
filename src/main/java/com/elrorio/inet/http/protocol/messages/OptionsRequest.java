/*
 * A request message whose method is always OPTIONS; the other parts pass to RequestMessage
 * unchanged.
 */
package com.elrorio.inet.http.protocol.messages;

import java.io.InputStream;

/**
 * HTTP OPTIONS request.
 */
public class OptionsRequest extends RequestMessage {

    public OptionsRequest(String uri, String protocolVersion, Header[] headers, InputStream body) {
        super("OPTIONS", uri, protocolVersion, headers, body);
    }
}
