package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Event of an <code>Http</code> client: it disconnected from the server of a URL.
 */
public class HttpDisconnectedEvent extends EventObject {

    private final String url;

    public HttpDisconnectedEvent(Object source, String url) {
        super(source);
        // The URL is kept as given; it is not checked for null.
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
