package com.elrorio.util.network.channel;

/**
 * <p>Accepts incoming channels.</p>
 *
 * @param <C> channel type
 */
public interface ChannelAcceptor<C extends Channel> {
}
