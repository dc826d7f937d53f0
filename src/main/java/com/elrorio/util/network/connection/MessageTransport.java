package com.elrorio.util.network.connection;

import com.elrorio.util.network.channel.MessageConnection;

/**
 * <p>Message connection that carries the messages of a higher layer.</p>
 *
 * @param <M> message type
 */
public interface MessageTransport<M> extends MessageConnection<M> {
}
