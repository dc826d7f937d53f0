package com.elrorio.util.network.channel;

import com.elrorio.util.network.connection.TransportChannel;

/**
 * <p>Channel that carries raw bytes.</p>
 */
public interface ByteChannel extends TransportChannel {
}
