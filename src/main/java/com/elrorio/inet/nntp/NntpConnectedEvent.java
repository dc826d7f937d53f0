package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: it connected to a server.
 */
public class NntpConnectedEvent extends EventObject {

    private final String hostname;

    public NntpConnectedEvent(Object source, String hostname) {
        super(source);
        // Host name as the client was given it, not a resolved address.
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
