package com.elrorio.util.network.transport;

import java.io.IOException;

/**
 * <p>Secures an open connection, e.g. with TLS.</p>
 */
public interface ConnectionSecurer {

    /**
     * @param connection connection to secure
     * @throws IOException if the connection cannot be secured
     */
    void secure(TransportConnection2 connection) throws IOException;
}
