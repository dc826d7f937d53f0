package com.elrorio.util.network.channel;

import com.elrorio.util.network.connection.TransportChannel;

/**
 * <p>Channel that passes the messages it reads to a listener.</p>
 *
 * @param <M> message type
 */
public interface MessageChannel<M> extends TransportChannel {

    /**
     * <p>Starts reading; each message read is passed to the listener.</p>
     *
     * @param listener listener
     * @throws ChannelException if reading cannot be started
     */
    void start(MessageChannelListener<M> listener) throws ChannelException;

    /**
     * @param m message to write
     * @throws ChannelException if the message cannot be written
     */
    void write(M m) throws ChannelException;
}
