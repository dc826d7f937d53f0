package com.elrorio.util.network.channel;

import com.elrorio.util.network.connection.TransportChannel;

/**
 * <p>Connection that reads and writes whole messages.</p>
 *
 * @param <M> message type
 */
public interface Channel<M> extends TransportChannel {

    /**
     * @return next message
     * @throws ConnectionException if no message can be read
     */
    M read() throws ConnectionException;

    /**
     * @param m message to write
     * @throws ConnectionException if the message cannot be written
     */
    void write(M m) throws ConnectionException;
}
