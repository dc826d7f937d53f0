package com.elrorio.util.network.connection;

import com.elrorio.util.network.bus.MessageBus;
import com.elrorio.util.network.messaging.MessageContext;
import com.elrorio.util.network.messaging.Transport;

/**
 * <p>Message connection: one type for all the roles in which its users know it.</p>
 *
 * @param <M> message type
 */
public interface Connection<M> extends MessageBus<M>, Callback<M>, MessageTransport<M>, MessageContext<M>,
        Transport<M> {
}
