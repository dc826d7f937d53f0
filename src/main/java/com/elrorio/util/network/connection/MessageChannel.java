package com.elrorio.util.network.connection;

import com.elrorio.util.network.channel.Channel;

/**
 * <p>Channel read by its caller, message by message.</p>
 *
 * @param <M> message type
 */
public interface MessageChannel<M> extends Channel<M> {
}
