package com.elrorio.util.network.transport;

import com.elrorio.util.network.channel.ConnectionException;

/**
 * <p>Opens connections.</p>
 *
 * @param <C> connection type
 */
public interface ByteMatcher<C> {

    /**
     * @return new open connection
     * @throws ConnectionException if the connection cannot be opened
     */
    C connect() throws ConnectionException;
}
