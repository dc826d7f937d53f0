/*
 * Collects key material, trusted certificates, a protocol name and provider names through setters,
 * and builds a new SSLContext from them on each getContext call. The path-based setters load a
 * KeyStore from a file at once, using storeType and keystoreProvider as they stand at that moment,
 * so setStoreType and setKeystoreProvider only affect files loaded after them. getContext builds a
 * key manager factory only when keys were set, and a trust manager factory only when certificates
 * were set. Any failure, whether loading a file or building the context, is rethrown as an
 * FtpException that carries the cause.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSLContext of an FTPS session from the client's keys (for client authentication),
 * the certificates it trusts for the server, the protocol and the providers. Without trusted
 * certificates the JVM's default trust store applies.
 */
public class ContextFactory {

    /**
     * The name passed to SSLContext.getInstance when getContext runs; it can be changed between
     * calls.
     */
    private String protocol = "TLS";
    private String protocolProvider;
    /**
     * One algorithm name serves both the key manager and the trust manager factory; when null,
     * each factory uses its own default algorithm.
     */
    private String algorithm;
    private String algorithmProvider;
    /**
     * Read only by load, so it must be set before setKeys or setCertificates is called with a
     * path.
     */
    private String keystoreProvider;
    /**
     * The platform's default keystore type unless it is changed; it is read when a file is loaded,
     * not when the context is built.
     */
    private String storeType = KeyStore.getDefaultType();
    private KeyStore keys;
    private char[] keysPassword;
    private KeyStore certificates;

    public void setKeys(KeyStore keystore, String password) {
        this.keys = keystore;
        // The store password also serves as the key password for KeyManagerFactory.init; a null
        // password stays null.
        this.keysPassword = password == null ? null : password.toCharArray();
    }

    public void setKeys(String keystorePath, String password) throws FtpException {
        // The same password opens the file and then unlocks the private keys inside it.
        setKeys(load(keystorePath, password), password);
    }

    public void setCertificates(KeyStore store) {
        this.certificates = store;
    }

    public void setCertificates(String keystorePath, String password) throws FtpException {
        setCertificates(load(keystorePath, password));
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocolProvider(String protocolProvider) {
        this.protocolProvider = protocolProvider;
    }

    public String getProtocolProvider() {
        return protocolProvider;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithmProvider(String algorithmProvider) {
        this.algorithmProvider = algorithmProvider;
    }

    public String getAlgorithmProvider() {
        return algorithmProvider;
    }

    public void setKeystoreProvider(String keystoreProvider) {
        this.keystoreProvider = keystoreProvider;
    }

    public String getKeystoreProvider() {
        return keystoreProvider;
    }

    /**
     * @return a new context initialised with the keys and trusted certificates set so far
     * @throws FtpException if a factory or the context cannot be made
     */
    public SSLContext getContext() throws FtpException {
        try {
            KeyManager[] keyManagers = null;
            if (keys != null) {
                // A set algorithm is used for the trust factory below as well, so it must name an
                // algorithm that both factories accept.
                String name = algorithm != null ? algorithm : KeyManagerFactory.getDefaultAlgorithm();
                KeyManagerFactory factory = algorithmProvider == null ? KeyManagerFactory.getInstance(name)
                        : KeyManagerFactory.getInstance(name, algorithmProvider);
                factory.init(keys, keysPassword);
                keyManagers = factory.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (certificates != null) {
                String name = algorithm != null ? algorithm : TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory factory = algorithmProvider == null ? TrustManagerFactory.getInstance(name)
                        : TrustManagerFactory.getInstance(name, algorithmProvider);
                factory.init(certificates);
                trustManagers = factory.getTrustManagers();
            }
            SSLContext context = protocolProvider == null ? SSLContext.getInstance(protocol)
                    : SSLContext.getInstance(protocol, protocolProvider);
            // A null manager array leaves that side to the context's defaults, and a null
            // SecureRandom selects the default source.
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (Exception e) {
            // Checked and runtime exceptions alike become FtpException, keeping the original as
            // the cause.
            throw new FtpException(e.getMessage(), e);
        }
    }

    private KeyStore load(String path, String password) throws FtpException {
        // Try-with-resources closes the file whether the load succeeds or fails.
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = keystoreProvider == null ? KeyStore.getInstance(storeType)
                    : KeyStore.getInstance(storeType, keystoreProvider);
            store.load(in, password == null ? null : password.toCharArray());
            return store;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
