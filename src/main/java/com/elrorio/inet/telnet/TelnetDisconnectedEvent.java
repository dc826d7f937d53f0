package com.elrorio.inet.telnet;

import com.elrorio.inet.ipclient.IpClientEvent;

/**
 * A <code>Telnet</code> client has disconnected from a host.
 */
public class TelnetDisconnectedEvent extends IpClientEvent {

    /**
     * Hostname and port are handed on to IpClientEvent unchanged.
     */
    public TelnetDisconnectedEvent(Telnet source, String hostname, int port) {
        super(source, hostname, port);
    }
}
