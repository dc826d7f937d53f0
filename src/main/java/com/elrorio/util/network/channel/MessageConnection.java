package com.elrorio.util.network.channel;

/**
 * <p>Connection that reads and writes whole messages, in the role its users know it by.</p>
 *
 * @param <M> message type
 */
public interface MessageConnection<M> extends Channel<M> {
}
