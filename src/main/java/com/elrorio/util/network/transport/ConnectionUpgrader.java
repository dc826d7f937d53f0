package com.elrorio.util.network.transport;

import java.io.IOException;

/**
 * <p>Upgrades an open plain connection, e.g. to TLS.</p>
 */
public interface ConnectionUpgrader {

    /**
     * @param connection connection to upgrade
     * @throws IOException if the connection cannot be upgraded
     */
    void upgrade(TransportConnection2 connection) throws IOException;
}
