package com.elrorio.util.network.channel;

/**
 * <p>Told of the channels a <code>ChannelAcceptor</code> accepts and of its errors.</p>
 *
 * @param <C> channel type
 */
public interface AcceptorListener<C extends Channel> {

    /**
     * The acceptor is passed so one listener can serve several acceptors.
     */
    void onAccepted(ChannelAcceptor<C> acceptor, C c);

    void onError(ChannelAcceptor<C> acceptor, Throwable throwable);
}
