package com.elrorio.util.network.transport;

/**
 * <p>Connection output stream under the name its callers know it by.</p>
 */
public class ChannelOutputStream extends ConnectionOutputStream {

    // Instance ------------------------------------------------------------------------------------

    public ChannelOutputStream(TransportConnection2 connection) {
        // Closing this stream closes the whole connection, as in its superclass.
        super(connection);
    }
}
