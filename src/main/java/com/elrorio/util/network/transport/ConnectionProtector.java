package com.elrorio.util.network.transport;

import java.io.IOException;

/**
 * <p>Protects a newly opened connection before it is used, e.g. with TLS; may leave it as it is.</p>
 */
public interface ConnectionProtector {

    /**
     * @param connection connection to protect
     * @throws IOException if the connection cannot be protected
     */
    void protect(TransportConnection2 connection) throws IOException;
}
