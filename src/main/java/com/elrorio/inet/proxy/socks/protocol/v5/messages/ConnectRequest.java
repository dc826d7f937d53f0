package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Checks;

import java.net.InetAddress;

/**
 * CONNECT request: asks the proxy to connect to an address and port.
 */
public class ConnectRequest extends Message {

    public final InetAddress address;
    public final int port;

    /**
     * An Inet4Address is sent as IPv4; any other address is sent as IPv6.
     */
    public ConnectRequest(InetAddress address, int port) {
        Checks.checkNotNull(address);
        this.address = address;
        this.port = port;
    }
}
