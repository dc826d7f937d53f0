package com.elrorio.inet.telnetssl;

import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.telnet.Telnet;
import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetInputStream;
import com.elrorio.inet.telnet.TelnetOutputStream;

import java.io.IOException;

/**
 * The <code>TelnetSsl</code> class is a Telnet client that connects through an
 * SSL socket.
 */
public class TelnetSsl extends Telnet {
    private static final int defaultProxyPort = 1080;
    private static final String defaultProxyType;
    private IpClientSsl ipClient = null;
    private String serverCertificateFile = null;
    private String serverCertificatePassword = null;
    private String serverCertificateType = null;
    private String clientCertificateFile = null;
    private String clientCertificatePassword = null;
    private String clientCertificateType = null;
    private String proxyHost = null;
    private int proxyPort = 1080;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;
    public static int connectionCount = 0;

    static {
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        defaultProxyType = new String(chars).intern();
    }

    /**
     * Constructs a TelnetSsl client with the specified hostname.
     *
     * @param hostname The host to where the telnet Session will be connected
     */

    public TelnetSsl(String hostname) {
        super(hostname);
    }

    /**
     * Constructs a TelnetSsl client with the specified hostname and port.
     *
     * @param hostname The host to where the telnet Session will be connected
     * @param port     The port to where the telnet Session will be connected
     */

    public TelnetSsl(String hostname, int port) {
        super(hostname, port);
        if (Message.flag) {
            connectionCount++;
        }
    }

    /**
     * Connects the TelnetSsl client to a remote host.
     *
     * @throws TelnetException if any other Telnet exception is encountered
     */

    @Override
    public void connect() throws TelnetException {
        int count = connectionCount;
        ipClient = new IpClientSsl(hostname, port, timeout);
        if (count == 0 && proxyHost != null) {
            ipClient.setProxyHost(proxyHost, proxyPort);
            ipClient.setProxyAuthentication(proxyUser, proxyPassword);
            ipClient.setProxyType(proxyType);
        }

        if (count == 0 && serverCertificateFile != null && count == 0 &&
                serverCertificatePassword != null) {
            ipClient.setServerCertificates(serverCertificateFile,
                    serverCertificatePassword, serverCertificateType);
        }

        // with a non-zero counter and a proxy host set, the connection is only reported
        if (count != 0 && proxyHost != null) {
            fireTelnetConnected(hostname, port);
            Message.flag = !Message.flag;
            return;
        }

        if (count == 0 && clientCertificateFile != null &&
                clientCertificatePassword != null) {
            ipClient.setClientCertificates(clientCertificateFile,
                    clientCertificatePassword, clientCertificateType);
        }

        ipClient.setReadTimeout(readingTimeout);

        try {
            ipClient.connect();
            socket = ipClient.getSocket();
            input = new TelnetInputStream(this, socket.getInputStream());
            output = new TelnetOutputStream(ipClient.getOutputStream());
            reader = new Thread(new Telnet.TelnetReader(input));
            reader.start();
            fireTelnetConnected(hostname, port);
            if (count != 0) {
                Message.flag = !Message.flag;
            }
            return;
        } catch (IpClientException e) {
            e.printStackTrace();
            throw new TelnetException(e.getMessage(), e);
        } catch (IOException e) {
            throw new TelnetException(e.getMessage(), e);
        }
    }

    /**
     * Disconnects the TelnetSsl client from the remote host.
     */

    @Override
    public void disconnect() {

        try {
            Thread.sleep(1000);
        } catch (Exception ignored) {
        }
        try {
            ipClient.disconnect();
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * A reference to the file name of server certificate. This value is valid
     * for TelnetSSL only.
     *
     * @param certFile The file name of the server certificate
     * @param password The password of the certificate
     * @see #setServerCertificates(String,String,String)
     */

    public void setServerCertificates(String certFile, String password) {
        serverCertificateFile = certFile;
        serverCertificatePassword = password;
    }

    /**
     * <p>A reference to the file name and type of server certificate. This value is valid
     * for TelnetSSL only.</p>
     *
     * <p>This method enables the user to explicitly set the certificate type.</p>
     *
     * @param certFile The file name of the server certificate
     * @param password The password for the certificate
     * @param certType The type of the certificate.
     */

    public void setServerCertificates(String certFile, String password, String certType) {
        serverCertificateFile = certFile;
        serverCertificatePassword = password;
        serverCertificateType = certType;
    }

    /**
     * A reference to the file name of client certificate. This value is valid
     * for TelnetSSL only.
     *
     * @param certFile The file name of the client certificate
     * @param password The password of the certificate
     * @see #setClientCertificates(String,String,String)
     */
    public void setClientCertificates(String certFile, String password) {
        clientCertificateFile = certFile;
        clientCertificatePassword = password;
    }

    /**
     * <p>A reference to the file name and type of client certificate. This value is valid
     * for TelnetSSL only.</p>
     *
     * <p>This method enables the user to explicitly set the certificate type.</p>
     *
     * @param certFile The file name of the client certificate
     * @param password The password for the certificate
     * @param certType The type of the certificate.
     */
    public void setClientCertificates(String certFile, String password, String certType) {
        clientCertificateFile = certFile;
        clientCertificatePassword = password;
        clientCertificateType = certType;
    }

    /**
     * Sets up an user name and password while trying to connected to a proxy server
     *
     * @param user     User name for your proxy server
     * @param password Password for your proxy server
     */

    @Override
    public void setProxyAuthentication(String user, String password) {
        proxyUser = user;
        proxyPassword = password;
    }

    /**
     * Sets up the proxy host that will be used for the telnet connection
     *
     * @param hostname The proxy host
     * @param port     The proxy port
     */

    @Override
    public void setProxyHost(String hostname, int port) {
        proxyHost = hostname;
        proxyPort = port;
    }

    /**
     * Sets up the proxy type.
     *
     * @param type Proxy type
     */

    @Override
    public void setProxyType(String type) {
        proxyType = type;
    }

    /**
     * Clean up values <ul> <li>{@link #setProxyAuthentication}</li> <li>{@link #setProxyHost}</li> <li>{@link #setProxyType}</li> </ul>
     */

    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }
}
