package com.elrorio.inet.bsd;

import java.util.EventObject;

/** An rexec client closed its connection to the remote host. */
public class BsdDisconnectedEvent extends EventObject {

    private final String remoteHost;

    /**
     * remoteHost is kept as given; EventObject rejects a null source with
     * IllegalArgumentException.
     */
    public BsdDisconnectedEvent(Object source, String remoteHost) {
        super(source);
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }
}
