package com.elrorio.inet.proxy.http.protocol.messages;

/**
 * Answer of the proxy to a CONNECT request.
 */
public class ConnectResponse extends Message {

    public final int statusCode;
    public final String statusDescription;

    /**
     * Status code and description are stored as given, with no range check.
     */
    public ConnectResponse(int statusCode, String statusDescription) {
        this.statusCode = statusCode;
        this.statusDescription = statusDescription;
    }
}
