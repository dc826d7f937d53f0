package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: it disconnected from a server.
 */
public class NntpDisconnectedEvent extends EventObject {

    private final String hostname;

    public NntpDisconnectedEvent(Object source, String hostname) {
        super(source);
        // Host name as the client was given it; the connection is already gone.
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
