package com.elrorio.util.network.connection;

import com.elrorio.util.io.Codec;
import com.elrorio.util.network.channel.BlockingChannel;
import com.elrorio.util.network.transport.TransportConnection2;

/**
 * <p>Message channel over a byte connection through a codec.</p>
 *
 * @param <M> message type
 */
public class CodecChannel<M> extends BlockingChannel<M> implements MessageChannel<M> {

    // Instance ------------------------------------------------------------------------------------

    /**
     * <p>Creates a new <code>CodecChannel</code> instance.</p>
     *
     * @param connection byte connection
     * @param codec      codec
     */
    public CodecChannel(TransportConnection2 connection, Codec<M> codec) {
        // Reading, writing and state all come from the superclass; this class only adds the
        // connection-package MessageChannel type.
        super(connection, codec);
    }
}
