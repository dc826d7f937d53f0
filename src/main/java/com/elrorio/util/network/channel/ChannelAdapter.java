package com.elrorio.util.network.channel;

/**
 * <p>Empty implementation of <code>AcceptorListener</code>.</p>
 *
 * @param <C> channel type
 * @see AcceptorListener
 */
public class ChannelAdapter<C extends Channel> implements AcceptorListener<C> {

    // Instance ------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onAccepted(ChannelAcceptor<C> acceptor, C c) {
    }


    /** {@inheritDoc} */
    @Override
    public void onError(ChannelAcceptor<C> acceptor, Throwable throwable) {
    }
}
