package com.elrorio.util.network.transport;

import com.elrorio.util.network.channel.ConnectionException;

/**
 * <p>Opens connections to one destination.</p>
 *
 * @param <C> connection type
 */
public interface TransportConnector<C> extends ByteMatcher<C> {

    /** {@inheritDoc} */
    @Override
    C connect() throws ConnectionException;
}
