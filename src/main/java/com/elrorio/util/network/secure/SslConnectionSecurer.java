package com.elrorio.util.network.secure;

import com.elrorio.util.Checks;
import com.elrorio.util.network.socket.SocketAware;
import com.elrorio.util.network.tls.ClientAuthMode;
import com.elrorio.util.network.transport.ConnectionProtector;
import com.elrorio.util.network.transport.ConnectionUpgrader;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportSecurity;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Secures an open socket connection with TLS.</p>
 */
public class SslConnectionSecurer implements TransportSecurity, ConnectionUpgrader, ConnectionProtector {

    // Instance ------------------------------------------------------------------------------------

    private final SSLSocketFactory factory;
    private final String[] protocols;
    private final String[] cipherSuites;
    private final ClientAuthMode clientAuthMode;
    private final boolean clientMode;
    private final boolean handshake;
    private final HostnameVerifier hostnameVerifier;

    /**
     * <p>Creates a new <code>SslConnectionSecurer</code> instance.</p>
     *
     * @param factory          factory of the TLS sockets
     * @param protocols        protocols to enable, or <code>null</code> for the defaults
     * @param cipherSuites     cipher suites to enable, or <code>null</code> for the defaults
     * @param clientAuthMode   client certificate mode, used in server mode
     * @param clientMode       whether this end is the client
     * @param handshake        whether to run the handshake at once
     * @param hostnameVerifier verifier of the peer's host name after the handshake, or <code>null</code>
     */
    public SslConnectionSecurer(SSLSocketFactory factory, String[] protocols, String[] cipherSuites,
                                ClientAuthMode clientAuthMode, boolean clientMode, boolean handshake,
                                HostnameVerifier hostnameVerifier) {
        Checks.checkNotNull(factory);
        this.factory = factory;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        Checks.checkNotNull(clientAuthMode);
        this.clientAuthMode = clientAuthMode;
        this.clientMode = clientMode;
        this.handshake = handshake;
        this.hostnameVerifier = hostnameVerifier;
    }


    /** {@inheritDoc} */
    @Override
    public void secure(TransportConnection2 connection) throws IOException {
        // The connection must implement SocketAware; any other connection fails here with a
        // ClassCastException.
        SocketAware socketAware = (SocketAware) connection;
        SSLSocket socket = socketAware.secure(factory);
        // With null protocols or cipher suites, the defaults of the TLS socket are kept.
        if (protocols != null)
            socket.setEnabledProtocols(protocols);
        if (cipherSuites != null)
            socket.setEnabledCipherSuites(cipherSuites);
        // The mode has to be set before any handshake runs.
        socket.setUseClientMode(clientMode);
        // Client certificates are only asked for by the server end.
        if (!clientMode)
            clientAuthMode.apply(socket);

        // Without the handshake here, JSSE starts it on the first read or write, and no host name
        // check is made.
        if (!handshake)
            return;

        socketAware.handshake(clientMode);
        // The host comes from the connection's remote address, which may have been replaced for a
        // proxy.
        String host = connection.remoteAddress().getHost();
        // On failure the exception is thrown and the secured connection is left open.
        if (hostnameVerifier != null && !hostnameVerifier.verify(host, socket.getSession()))
            throw new SSLPeerUnverifiedException(host);
    }


    /** {@inheritDoc} */
    @Override
    public void upgrade(TransportConnection2 connection) throws IOException {
        // Upgrading, protecting and securing are the same operation.
        secure(connection);
    }


    /** {@inheritDoc} */
    @Override
    public void protect(TransportConnection2 connection) throws IOException {
        secure(connection);
    }
}
