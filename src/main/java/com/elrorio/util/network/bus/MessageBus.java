package com.elrorio.util.network.bus;

import com.elrorio.util.network.channel.MessageConnection;

/**
 * <p>Message connection over which an exchange of messages runs.</p>
 *
 * @param <M> message type
 */
public interface MessageBus<M> extends MessageConnection<M> {
}
