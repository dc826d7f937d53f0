package com.elrorio.inet.http;

import java.util.EventListener;

/**
 * Told when an <code>Http</code> client connects, sends or receives data, and disconnects.
 */
public interface HttpListener extends EventListener {

    void connected(HttpConnectedEvent event);

    /**
     * The event's type tells whether the bytes were sent (1) or received (0).
     */
    void progress(HttpProgressEvent event);

    void disconnected(HttpDisconnectedEvent event);
}
