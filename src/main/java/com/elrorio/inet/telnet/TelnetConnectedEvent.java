package com.elrorio.inet.telnet;

import com.elrorio.inet.ipclient.IpClientEvent;

/**
 * A <code>Telnet</code> client has connected to a host.
 */
public class TelnetConnectedEvent extends IpClientEvent {

    /**
     * Hostname and port are handed on to IpClientEvent unchanged.
     */
    public TelnetConnectedEvent(Telnet source, String hostname, int port) {
        super(source, hostname, port);
    }
}
