package com.elrorio.util.network.messaging;

import com.elrorio.util.network.channel.MessageConnection;

/**
 * <p>Message connection under a channel of a higher layer.</p>
 *
 * @param <M> message type
 */
public interface Transport<M> extends MessageConnection<M> {
}
