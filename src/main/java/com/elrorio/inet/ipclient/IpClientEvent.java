package com.elrorio.inet.ipclient;

import java.util.EventObject;

/**
 * Event of an <code>IpClient</code>: it connected to or disconnected from a host.
 */
public class IpClientEvent extends EventObject {

    private final String hostname;
    private final int port;

    public IpClientEvent(Object source, String hostname, int port) {
        // Holds the host name and port as the source was given them, not a resolved address.
        super(source);
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
