package com.elrorio.util.network.transport;

import com.elrorio.util.network.connection.TransportChannel;

/**
 * <p>Connection of the transport layer, e.g. over a socket.</p>
 */
public interface TransportConnection extends TransportChannel {
}
