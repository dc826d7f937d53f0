package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Event of an <code>Http</code> client: the bytes sent (type 1) or received (type 0) so far for a URL.
 */
public class HttpProgressEvent extends EventObject {

    private final String url;
    /**
     * Running total in bytes for the URL, not the count since the previous event.
     */
    private final long progress;
    /**
     * 1 for bytes sent, 0 for bytes received.
     */
    private final int type;

    public HttpProgressEvent(Object source, String url, long progress, int type) {
        super(source);
        this.url = url;
        this.progress = progress;
        this.type = type;
    }

    public String getURL() {
        return url;
    }

    public long getProgress() {
        return progress;
    }

    public int getType() {
        return type;
    }
}
