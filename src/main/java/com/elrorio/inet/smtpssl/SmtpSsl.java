package com.elrorio.inet.smtpssl;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.util.keys.KeyStoreUtils;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.ConnectionSecurer;
import com.elrorio.util.network.tls.ClientAuthMode;
import com.elrorio.util.network.secure.SslConnectionSecurer;
import com.elrorio.util.ssl.SslContextFactory;
import com.elrorio.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;

/**
 * The <code>SmtpSsl</code> class implements the client portion of
 * the SMTP/SSL protocol.
 *
 */
public class SmtpSsl extends Smtp {

    private SSLContext sslContext = null;

    private String clientKeyStorePath = null;
    private String clientKeyStorePassword = null;
    private String clientKeyPassword = null;

    private String serverKeyStorePath = null;
    private String serverKeyStorePassword = null;
    private String serverKeyPassword = null;

    // Connection types
    public static final int IMPLICIT_SSL = 0;
    public static final int STARTTLS = 1;
    private int connectionType = IMPLICIT_SSL;

    // Make 465 the standard port for SMTP/SSL
    public static final int DEFAULT_PORT = 465;


    /**
     * Instantiates a new SmtpSsl client with the specified
     * hostname and the DEFAULT_PORT port.
     *
     * @param hostname specified hostname
     */
    public SmtpSsl(String hostname) {
        this(hostname, DEFAULT_PORT);
    }

    /**
     * Instantiates a new SmtpSsl client with the specified hostname and port.
     *
     * @param hostname Specifies the central host
     * @param port     Specifies the central port
     */
    public SmtpSsl(String hostname, int port) {
        super(hostname);
        setPort(port);
        if (guardFlag) {
            Message.flag = !Message.flag;
        }
    }

    /**
     * Provides a set of certificates needed for certificate based client authentication
     *
     * @param certStorePath store for local certificates
     * @param certStorePass local certificate store password
     */
    public void setClientCertificates(String certStorePath, String certStorePass) {
        this.clientKeyStorePath = certStorePath;
        this.clientKeyStorePassword = certStorePass;
    }

    public void setClientCertificates(String keyStorePath, String keyStorePass, String keyPassword) {
        this.clientKeyStorePath = keyStorePath;
        this.clientKeyStorePassword = keyStorePass;
        this.clientKeyPassword = keyPassword;
    }

    /**
     * <p>Sets the connection type, that is, the client connects to the secure
     * server, or connects to the non secured server and uses STARTTLS command
     * to secure SMTP connection.</p>
     *
     * @param connectionType type of connection
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * <p>Returns current connection type</p>
     *
     * @return type of connection
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * <p>Sets the SSL context instance.</p>
     *
     * @param sslContext SSL context instance
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setServerCertificates(String certStorePath, String certStorePass) {
        this.serverKeyStorePath = certStorePath;
        this.serverKeyStorePassword = certStorePass;
    }

    public void setServerCertificates(String keyStorePath, String keyStorePass, String keyPassword) {
        this.serverKeyStorePath = keyStorePath;
        this.serverKeyStorePassword = keyStorePass;
        this.serverKeyPassword = keyPassword;
    }

    @Override
    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    @Override
    public void setProxyHost(String hostname, int port) {
        this.proxyHostname = hostname;
        this.proxyPort = port;
    }

    @Override
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(strings[0]);
    }

    /**
     * Connects to the SMTP/SSL server.
     *
     * @throws SmtpException on error
     */
    @Override
    public void connect() throws SmtpException {
        boolean flag = guardFlag;
        try {
            connection = (TransportConnection2)rawConnector().connect();
            ConnectionSecurer connector = createConnector();
            if (!flag) {
                if (connectionType == IMPLICIT_SSL) {
                    connector.secure(connection);
                }

                in = new BufferedReader(new InputStreamReader(new ConnectionInputStream(connection), strings[3]));
                out = new BufferedOutputStream(new ConnectionOutputStream(connection));

                fireSmtpConnected(hostname);
                readResponse();
            }

            // Use the configured HELO address, otherwise the local host address
            String heloLclHost;
            if (flag || heloAddress != null && heloAddress.trim().length() > 0) {
                heloLclHost = heloAddress;
            } else {
                try {
                    heloLclHost = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException ex) {
                    heloLclHost = strings[5];
                }
            }
            try {
                writeCommand(out, strings[4] + heloLclHost);
                readResponse();
            } catch (Exception e) {
                // Retry with the alternative greeting if the first attempt failed
                writeCommand(out, strings[2] + heloLclHost);
                readResponse();
            }

            if (!flag) {
                if (connectionType == STARTTLS) {
                    issueCommand(strings[6]);

                    connector.secure(connection);
                    in = new BufferedReader(new InputStreamReader(new ConnectionInputStream(connection), strings[3]));
                    out = new BufferedOutputStream(new ConnectionOutputStream(connection));

                    writeCommand(out, strings[4] + heloLclHost);
                    readResponse();
                }
            } else {
                readResponse();
            }

        } catch (Exception e) {
            closeFailedConnection();
            throw new SmtpException(e.getMessage(), e);
        }
        if (Message.flag) {
            guardFlag = !flag;
        }
    }

    /**
     * Disconnects from the Smtp server.
     *
     * @throws SmtpException on error
     */
    @Override
    public void disconnect() throws SmtpException {
        synchronized(this) {
            try {
                if(!guardFlag) {
                    if (out != null) {
                        writeCommand(out, strings[1]);
                        readResponse();

                        connection.close();
                        out        = null;
                        in         = null;
                        connection = null;
                    }
                } else {
                    connection = null;
                }

            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }

        fireSmtpDisconnected(hostname);
    }

    /**
     * Creates a raw connection connector according to current parameters
     *
     * @return raw connection connector
     * @throws Exception -
     */
    private ConnectionSecurer createConnector() throws Exception {
        SSLContext sslContext = createSslContext();
        return new SslConnectionSecurer(
                sslContext.getSocketFactory(),
                null,
                null,
                ClientAuthMode.NOT_REQUIRED,
                true,
                true,
                null
        );
    }

    /**
     * Collects parameters, determines SSL context behaviour and creates appropriate SSL context instance
     *
     * @return SSL context instance
     * @throws Exception -
     */
    private SSLContext createSslContext() throws Exception {
        boolean flag = guardFlag;
        if(flag || sslContext == null) {
            KeyStore clientKeyStore = StringUtils.isNotEmpty(clientKeyStorePath) ? KeyStoreUtils.loadKeyStoreFromFile(
                    new File(clientKeyStorePath),
                    clientKeyStorePassword,
                    clientKeyPassword,
                    null
            ) : null;

            KeyStore serverKeyStore = StringUtils.isNotEmpty(serverKeyStorePath) ? KeyStoreUtils.loadKeyStoreFromFile(
                    new File(serverKeyStorePath),
                    serverKeyStorePassword,
                    serverKeyPassword,
                    null
            ) : null;

            if(!flag && clientKeyStore != null && serverKeyStore != null) {
                return SslContextFactory.contextFor(
                        clientKeyStore,
                        clientKeyStorePassword,
                        serverKeyStore
                );
            }

            if(!flag && clientKeyStore != null) {
                return SslContextFactory.contextFor(
                        clientKeyStore,
                        clientKeyStorePassword
                );
            }

            return !flag && serverKeyStore == null ? SslContextFactory.defaultContext() : SslContextFactory.contextFor(
                    KeyStoreUtils.getCertificates(flag ? clientKeyStore : serverKeyStore).toArray(new Certificate[0])
            );
        }

        return sslContext;
    }

    public static boolean guardFlag;
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        strings = decoded;
    }

    // Decodes an entry of the obfuscated string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
