package com.elrorio.inet.bsd;

import java.util.EventObject;

/** An rexec client connected to the remote host. */
public class BsdConnectedEvent extends EventObject {

    private final String remoteHost;

    /**
     * remoteHost is kept as given; EventObject rejects a null source.
     */
    public BsdConnectedEvent(Object source, String remoteHost) {
        super(source);
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }
}
