package com.elrorio.inet.proxy.socks.protocol.v4.messages;

import com.elrorio.util.Checks;

import java.net.Inet4Address;

/**
 * CONNECT request: asks the proxy to connect to an IPv4 address and port.
 */
public class ConnectRequest extends Message {

    public final int port;
    public final Inet4Address address;
    public final String userId;

    /**
     * Only address must be non-null; a null userId sends just the terminating zero byte.
     */
    public ConnectRequest(int port, Inet4Address address, String userId) {
        this.port = port;
        Checks.checkNotNull(address);
        this.address = address;
        this.userId = userId;
    }
}
