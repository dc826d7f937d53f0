package com.elrorio.util.network.transport;

/**
 * <p>Connection input stream under the name its callers know it by.</p>
 */
public class ChannelInputStream extends ConnectionInputStream {

    // Instance ------------------------------------------------------------------------------------

    public ChannelInputStream(TransportConnection2 connection) {
        // Closing this stream closes the whole connection, as in its superclass.
        super(connection);
    }
}
