package com.elrorio.util.network.tls;

import javax.net.ssl.SSLSocket;

/**
 * <p>Whether the server end of a TLS connection asks the client for a certificate.</p>
 */
public enum ClientAuthMode {

    NOT_REQUIRED,
    WANTED,
    REQUIRED;

    /**
     * @param socket TLS socket of the server end
     */
    public void apply(SSLSocket socket) {
        // setWantClientAuth replaces any need setting, so WANTED and NOT_REQUIRED also clear a
        // required client certificate.
        if (this == REQUIRED)
            socket.setNeedClientAuth(true);
        else
            socket.setWantClientAuth(this == WANTED);
    }
}
