package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Event of an <code>Http</code> client: it connected to the server of a URL.
 */
public class HttpConnectedEvent extends EventObject {

    private final String url;

    public HttpConnectedEvent(Object source, String url) {
        // EventObject rejects a null source.
        super(source);
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
