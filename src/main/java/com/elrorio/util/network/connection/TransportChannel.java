package com.elrorio.util.network.connection;

import com.elrorio.util.network.TransportAddress;

import java.util.Map;

/**
 * <p>Open end of a connection: its addresses, attributes and state.</p>
 */
public interface TransportChannel {

    /**
     * @return time the connection was opened, in milliseconds
     */
    long creationTime();

    TransportAddress localAddress();

    /**
     * This may differ from the socket's peer; SocketConnection lets a proxy's target replace it.
     */
    TransportAddress remoteAddress();

    /**
     * @return attributes the users of the connection keep with it
     */
    Map<Object, Object> attributes();

    boolean closed();

    void close();
}
