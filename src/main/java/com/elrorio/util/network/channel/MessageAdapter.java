package com.elrorio.util.network.channel;

/**
 * <p>Empty implementation of <code>MessageChannelListener</code>.</p>
 */
public class MessageAdapter<M> implements MessageChannelListener<M> {

    // Instance ------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onMessage(MessageChannel<M> channel, M message) {
    }


    /** {@inheritDoc} */
    @Override
    public void onReadTimeout(MessageChannel<M> channel) {
    }


    /** {@inheritDoc} */
    @Override
    public void onError(MessageChannel<M> channel, Throwable throwable) {
    }


    /** {@inheritDoc} */
    @Override
    public void onClosed(MessageChannel<M> channel) {
    }


    /** {@inheritDoc} */
    @Override
    public void onEndOfStream(MessageChannel<M> channel) {
    }

}
