package com.elrorio.util.network.messaging;

import com.elrorio.util.network.channel.MessageConnection;

/**
 * <p>Message connection a message arrived on, as its handler sees it.</p>
 *
 * @param <M> message type
 */
public interface MessageContext<M> extends MessageConnection<M> {
}
