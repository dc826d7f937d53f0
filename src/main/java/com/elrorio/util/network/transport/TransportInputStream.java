package com.elrorio.util.network.transport;

/**
 * <p>Connection input stream under the name its callers know it by.</p>
 */
public class TransportInputStream extends ConnectionInputStream {

    // Instance ------------------------------------------------------------------------------------

    public TransportInputStream(TransportConnection2 connection) {
        // Adds no behaviour of its own; everything comes from the superclass.
        super(connection);
    }
}
