/*
 * Adds a method and URI, both required non-null, to a message; ClientCodec joins method, uri and
 * version with spaces into the request line.
 */
package com.elrorio.inet.http.protocol.messages;

import com.elrorio.util.Checks;

import java.io.InputStream;

/**
 * HTTP request: method, URI, protocol version, headers and body.
 */
public abstract class RequestMessage extends Message {

    public final String method;
    public final String uri;

    protected RequestMessage(String method, String uri, String protocolVersion, Header[] headers, InputStream body) {
        super(protocolVersion, headers, body);
        Checks.checkNotNull(method);
        this.method = method;
        Checks.checkNotNull(uri);
        this.uri = uri;
    }
}
