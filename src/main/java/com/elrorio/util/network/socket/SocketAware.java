package com.elrorio.util.network.socket;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Connection over a socket, which can be secured with TLS.</p>
 */
public interface SocketAware {

    /**
     * @return current socket
     */
    Socket socket();

    /**
     * <p>Layers a TLS socket over the current socket; further traffic goes through it.</p>
     *
     * @param sslSocketFactory factory of the TLS socket
     * @return the TLS socket
     * @throws IOException if the TLS socket cannot be created
     */
    SSLSocket secure(SSLSocketFactory sslSocketFactory) throws IOException;

    /**
     * <p>Runs the TLS handshake on the secured socket.</p>
     *
     * @param clientMode whether this end is the client
     * @throws IOException if the handshake fails
     */
    void handshake(boolean clientMode) throws IOException;
}
