package com.elrorio.util.network.connection;

import com.elrorio.util.network.channel.MessageConnection;

/**
 * <p>Message connection as a message handler sees it: the way to answer.</p>
 *
 * @param <M> message type
 */
public interface Callback<M> extends MessageConnection<M> {
}
