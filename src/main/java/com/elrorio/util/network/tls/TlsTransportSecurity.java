package com.elrorio.util.network.tls;

import com.elrorio.util.network.secure.SslConnectionSecurer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>TLS securer of socket connections under the name its callers know it by.</p>
 */
public class TlsTransportSecurity extends SslConnectionSecurer {

    // Instance ------------------------------------------------------------------------------------

    /**
     * @see SslConnectionSecurer#SslConnectionSecurer(SSLSocketFactory, String[], String[], ClientAuthMode, boolean,
     * boolean, HostnameVerifier)
     */
    public TlsTransportSecurity(SSLSocketFactory factory, String[] protocols, String[] cipherSuites, ClientAuthMode clientAuthMode,
                                boolean clientMode, boolean handshake, HostnameVerifier hostnameVerifier) {
        // This class adds nothing to the superclass, so it is interchangeable with TlsConnector
        // built from the same arguments.
        super(factory, protocols, cipherSuites, clientAuthMode, clientMode, handshake, hostnameVerifier);
    }
}
