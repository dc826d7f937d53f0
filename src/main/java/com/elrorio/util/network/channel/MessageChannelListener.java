package com.elrorio.util.network.channel;

/**
 * <p>Receives the messages and events of a <code>MessageChannel</code>.</p>
 *
 * @param <M> message type
 */
public interface MessageChannelListener<M> {

    /**
     * Receives each message read after start was called with this listener.
     */
    void onMessage(MessageChannel<M> channel, M message);

    void onReadTimeout(MessageChannel<M> channel);

    void onError(MessageChannel<M> channel, Throwable throwable);

    void onClosed(MessageChannel<M> channel);

    void onEndOfStream(MessageChannel<M> channel);
}
