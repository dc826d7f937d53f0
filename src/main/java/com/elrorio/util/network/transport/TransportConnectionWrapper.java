package com.elrorio.util.network.transport;

import com.elrorio.util.io.Codec;
import com.elrorio.util.network.channel.BlockingChannel;

/**
 * <p>Message connection that gives access to the transport connection it wraps.</p>
 *
 * @param <M> message type
 */
public class TransportConnectionWrapper<M> extends BlockingChannel<M> {

    // Instance ------------------------------------------------------------------------------------

    /**
     * <p>Creates a new <code>TransportConnectionWrapper</code> instance.</p>
     *
     * @param connection transport connection
     * @param codec      codec
     */
    public TransportConnectionWrapper(TransportConnection2 connection, Codec<M> codec) {
        // The connection and codec are handed to the superclass, and this class keeps no state of
        // its own.
        super(connection, codec);
    }


    /**
     * @return wrapped transport connection
     */
    public TransportConnection connection() {
        return getConfig();
    }
}
