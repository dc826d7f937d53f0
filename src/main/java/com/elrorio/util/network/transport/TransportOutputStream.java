package com.elrorio.util.network.transport;

/**
 * <p>Connection output stream under the name its callers know it by.</p>
 */
public class TransportOutputStream extends ConnectionOutputStream {

    // Instance ------------------------------------------------------------------------------------

    public TransportOutputStream(TransportConnection2 connection) {
        // Adds no behaviour of its own; everything comes from the superclass.
        super(connection);
    }
}
