package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.network.transport.TransportConnection2;

/**
 * The command that starts an SCP transfer on the remote side.
 *
 * @param <H> handler type
 */
public abstract class Command<H extends HandlerBase> {

    /**
     * Each subclass calls the handle overload for its own type.
     */
    public abstract void accept(H handler, TransportConnection2 conn);
}
