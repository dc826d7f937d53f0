/*
 * Common part of requests and responses: version, headers and body stream, all required non-null.
 */
package com.elrorio.inet.http.protocol.messages;

import com.elrorio.util.Checks;

import java.io.InputStream;

/**
 * HTTP message: protocol version, headers and body.
 */
public abstract class Message {

    public final String protocolVersion;
    /**
     * The array is stored as given, not copied, so changes to the caller's array show through.
     */
    public final Header[] headers;
    public final InputStream body;

    protected Message(String protocolVersion, Header[] headers, InputStream body) {
        Checks.checkNotNull(protocolVersion);
        this.protocolVersion = protocolVersion;
        Checks.checkNotNull(headers);
        this.headers = headers;
        Checks.checkNotNull(body);
        this.body = body;
    }
}
