package com.elrorio.inet.ipclientssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.util.keys.KeyStoreUtils;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.tls.ClientAuthMode;
import com.elrorio.util.network.tls.TlsTransportSecurity;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TCP client whose connection is secured with TLS before its streams are used. The server is trusted when its
 * certificate chain ends in the given trust store, or, without one, in the default trust store of the JRE.
 */
public class IpClientSsl extends IpClient {

    private String serverCertificateFile;
    private String serverCertificatePassword;
    private String serverCertificateType;
    private String clientCertificateFile;
    private String clientCertificatePassword;
    private String clientCertificateType;

    /**
     * @param connectionTimeout time limit of the connection in milliseconds; 0 for none
     */
    public IpClientSsl(String hostname, int port, int connectionTimeout) {
        super(hostname, port, connectionTimeout);
    }

    /**
     * @param certFile key store file with the certificates that are trusted
     * @param password password of the key store
     * @param certType type of the key store, <code>null</code> for the JRE's default type
     */
    public void setServerCertificates(String certFile, String password, String certType) {
        serverCertificateFile = certFile;
        serverCertificatePassword = password;
        serverCertificateType = certType;
    }

    /**
     * @param certFile key store file with the key and certificate that this client shows
     * @param password password of the key store and its key
     * @param certType type of the key store, <code>null</code> for the JRE's default type
     */
    public void setClientCertificates(String certFile, String password, String certType) {
        clientCertificateFile = certFile;
        clientCertificatePassword = password;
        clientCertificateType = certType;
    }

    @Override
    protected void secure(SocketConnection socketConnection) throws IOException {
        SSLContext context;
        try {
            // With no client key store this stays null, and SSLContext.init then uses its default
            // key managers.
            KeyManager[] keyManagers = null;
            if (clientCertificateFile != null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // One password opens both the key store and the private key inside it.
                factory.init(load(clientCertificateFile, clientCertificatePassword, clientCertificateType),
                        clientCertificatePassword.toCharArray());
                keyManagers = factory.getKeyManagers();
            }
            // Null trust managers make SSLContext.init fall back to the JRE's default trust store.
            TrustManager[] trustManagers = null;
            if (serverCertificateFile != null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(load(serverCertificateFile, serverCertificatePassword, serverCertificateType));
                trustManagers = factory.getTrustManagers();
            }
            context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context pick its default source of randomness.
            context.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            // Every setup failure, such as a missing file, a wrong password or an unknown store
            // type or algorithm, reaches the caller as an IOException with the original as cause.
            throw new IOException(e.getMessage(), e);
        }
        // The context is built again on each call, so certificate settings changed between
        // connections apply to the next one.
        new TlsTransportSecurity(context.getSocketFactory(), null, null, ClientAuthMode.NOT_REQUIRED, true, true, null)
                .secure(socketConnection);
    }

    /**
     * Both stores are loaded here, so server and client store types fall back to the same default.
     */
    private static KeyStore load(String file, String password, String type) throws Exception {
        return KeyStoreUtils.loadKeyStoreFromFile(new File(file), password,
                type != null ? type : KeyStore.getDefaultType(), null);
    }
}
