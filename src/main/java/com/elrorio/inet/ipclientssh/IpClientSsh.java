/*
 * Provides an IpClient whose input and output streams run over an SSH direct-tcpip channel instead
 * of a plain socket. connect builds a transport connector to the SSH server, which is either a
 * plain socket or a proxy connector chosen from the parameters. It then picks a client
 * authentication, opens the SSH session, records the server's host key, and opens a channel to the
 * constructor's hostname and port. The session and channel fields are shared state, opened
 * session-first and closed channel-first, because the channel is created from the session. connect
 * and disconnect are synchronized on the instance.
 */
package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.ChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.Time;
import com.elrorio.util.log.SwitchableLogger;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.transport.ChannelInputStream;
import com.elrorio.util.network.transport.ChannelOutputStream;
import com.elrorio.util.network.transport.TransportConnection;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnectionWrapper;
import com.elrorio.util.network.transport.TransportConnector;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.socket.SocketTransportOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IpClientSsh extends IpClient {

    /**
     * Supplies the SSH server address, timeouts, proxy settings and credentials; the constructor's
     * hostname and port are only the destination the server is asked to forward to.
     */
    private final SshParameters parameters;
    private final SshConfiguration configuration;
    /**
     * Holds the host key of each session this client opened, keyed by the server's InetAddress.
     */
    private final SshHostKeys hostKeys;
    /**
     * Created at Level.OFF and handed to SessionConnector, so session logging stays silent unless
     * that level is switched.
     */
    private final Logger logger;
    private SessionConnection sessionConnection;
    /**
     * A non-null value is what disconnect treats as being connected.
     */
    private ChannelConnection channelConnection;
    /**
     * Static, so it is shared by every instance and by the tunneler classes, which branch on
     * whether it is zero; rawConnector can raise it.
     */
    public static int connectCount;

    /**
     * Rejects a null parameters or configuration object through Checks before storing either.
     */
    public IpClientSsh(SshParameters parameters, String hostname, int port, int connectionTimeout, SshConfiguration configuration) {
        super(hostname, port, connectionTimeout);
        Checks.checkNotNull(parameters);
        this.parameters = new SshParameters(parameters);
        Checks.checkNotNull(configuration);
        this.configuration = configuration;
        hostKeys = new SshHostKeys();
        logger = SwitchableLogger.create(Level.OFF);
    }

    public IpClientSsh(SshParameters parameters, String hostname, int port, int connectionTimeout) {
        this(parameters, hostname, port, connectionTimeout, SshConfiguration.defaultClientConfiguration());
    }

    /**
     * Passes a connection timeout of 0 to the superclass.
     */
    public IpClientSsh(SshParameters parameters, String hostname, int port) {
        this(parameters, hostname, port, 0);
    }

    @Override
    public synchronized IpClientSsh connect() throws IpClientException {
        try {
            openSessionConnection();
            openChannelConnection();
            fireIpConnected();
            return this;
        } catch (Exception e) {
            closeChannelConnection();
            closeSessionConnection();
            throw new IpClientException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void disconnect() throws IpClientException {
        if (connectCount == 0) {
            if (!isChannelOpen()) {
                return;
            }
            closeChannelConnection();
            closeSessionConnection();
            input = null;
            output = null;
        }
        fireIpDisconnected();
    }

    private boolean isChannelOpen() {
        return channelConnection != null;
    }

    // Returns the underlying socket only when the transport is socket based.
    @Override
    public Socket getSocket() {
        // Two levels of base() below the session must be a TransportConnectionWrapper, so the
        // session must already be open and the cast fails for any other type.
        TransportConnectionWrapper wrapper = (TransportConnectionWrapper) sessionConnection.base().base();
        TransportConnection connection = wrapper.connection();
        if (connectCount == 0) {
            if (!(connection instanceof SocketConnection)) {
                return null;
            }
            connection = wrapper.connection();
        }
        return ((SocketConnection) connection).socket();
    }

    public SshHostKeys getHostKeys() {
        return hostKeys;
    }

    /**
     * Builds the connector and the authentication before connecting. Every algorithm factory, the
     * window size and the packet size come from configuration, and the host key verifier comes
     * from parameters. The host key is recorded only after connect() returns, so a failed
     * handshake stores nothing.
     */
    protected void openSessionConnection() throws Exception {
        int i = connectCount;
        TransportConnector<TransportConnection2> transportConnector = rawConnector();
        ClientAuthentication authentication = authentication();
        sessionConnection = new SessionConnector(
                transportConnector,
                configuration.identificationString,
                configuration.keyExchangeFactory,
                configuration.encryptionFactory,
                configuration.macFactory,
                configuration.compressionFactory,
                parameters.getHostKeyVerifier(),
                authentication,
                configuration.initialWindowSize,
                configuration.maxPacketSize,
                logger
        ).connect();
        hostKeys.put(sessionConnection.remoteAddress().inetAddress(), sessionConnection.hostKey());
        if (i != 0) {
            Message.flag = !Message.flag;
        }
    }

    /**
     * Closes the session if one was opened; the field keeps its reference afterwards.
     */
    protected void closeSessionConnection() {
        SessionConnection sessionConnection1 = sessionConnection;
        if (connectCount == 0) {
            if (sessionConnection1 == null) {
                return;
            }
            sessionConnection1 = sessionConnection;
        }
        sessionConnection1.close();
    }

    /**
     * Asks the SSH server to open a direct-tcpip channel to the constructor's hostname and port,
     * giving this machine's local host address and port 0 as the originator. The inherited streams
     * become buffered wrappers over the channel, so written bytes may wait in the buffer until
     * flushed.
     */
    protected void openChannelConnection() throws Exception {
        channelConnection = sessionConnection.openDirectTcpIpChannel(hostname, port, InetAddress.getLocalHost().getHostAddress(), 0, false);
        input = new BufferedInputStream(new ChannelInputStream(channelConnection));
        output = new BufferedOutputStream(new ChannelOutputStream(channelConnection));
    }

    /**
     * Closes the channel if one was opened; the field is left as is.
     */
    protected void closeChannelConnection() {
        ChannelConnection channelConnection1 = channelConnection;
        if (connectCount == 0) {
            if (channelConnection1 == null) {
                return;
            }
            channelConnection1 = channelConnection;
        }
        channelConnection1.close();
    }

    /**
     * Routes to the SSH server using the parameters' host, port and connection timeout. The socket
     * options carry the traffic class, TCP no-delay and the reading timeout converted through
     * Time.millis.
     */
    protected TransportConnector<TransportConnection2> rawConnector() {
        int i = connectCount;
        TransportRoute transportRoute = new TransportRoute(
                new TransportAddress(parameters.getHostname(), parameters.getPort()),
                parameters.getConnectionTimeout()
        );
        SocketTransportOptions transportOptions = new SocketTransportOptions(
                true,
                null,
                null,
                parameters.getSocketTrafficClass(),
                parameters.getTcpNoDelay(),
                null,
                null,
                Time.millis(parameters.getReadingTimeout())
        );
        // No proxy type means a plain socket connection to the SSH server.
        String proxyType = parameters.getProxyType();
        if (i == 0) {
            if (proxyType == null) {
                PlainSocketConnector plainSocketConnector = new PlainSocketConnector(transportRoute, transportOptions);
                if (Message.flag) {
                    i++;
                    connectCount = i;
                }
                return plainSocketConnector;
            }
            // The proxy path is taken only when both the proxy type and the proxy host are set.
            // For example, a type of "socks" with a null host falls through to a plain socket
            // connector.
            proxyType = parameters.getProxyHost();
        }
        if (proxyType != null) {
            ProxyDescriptor proxyDescriptor = new ProxyDescriptor(
                    parameters.getProxyHost(),
                    parameters.getProxyPort(),
                    parameters.getProxyUsername(),
                    parameters.getProxyPassword()
            );
            // The proxy protocol service is looked up from the proxy type, while the descriptor
            // carries the proxy host, port, username and password.
            ProxyService proxyService = Proxy.serviceFor(parameters.getProxyType());
            return new ProxySocketConnector(proxyDescriptor, proxyService, transportRoute, transportOptions);
        }
        PlainSocketConnector plainSocketConnector = new PlainSocketConnector(transportRoute, transportOptions);
        if (Message.flag) {
            i++;
            connectCount = i;
        }
        return plainSocketConnector;
    }

    /**
     * An explicit ClientAuthentication in the parameters takes precedence over everything built
     * from the password and key pair below.
     */
    protected ClientAuthentication authentication() {
        int i = connectCount;
        SshParameters sshParameters = parameters;
        if (i == 0) {
            if (sshParameters.getClientAuthentication() != null) {
                return parameters.getClientAuthentication();
            }
            sshParameters = parameters;
        }
        String password = sshParameters.getPassword();
        SshParameters keyParameters;
        checks:
        {
            if (i == 0) {
                if (password != null) {
                    keyParameters = parameters;
                    if (i == 0) {
                        if (keyParameters.getKeyPair() != null) {
                            // When both a password and a key pair are set, the password and
                            // public-key methods are combined in one component authentication.
                            return new ComponentClientAuthentication(
                                    PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword()),
                                    PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair())
                            );
                        }
                        keyParameters = parameters;
                    }
                } else {
                    keyParameters = parameters;
                }
                if (i != 0) {
                    break checks;
                }
                password = keyParameters.getPassword();
            }
            // Reached with a password but no key pair, which gives password-only authentication.
            if (password != null) {
                return PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword());
            }
            keyParameters = parameters;
        }
        if (i == 0) {
            // A key pair without a password gives public-key authentication.
            if (keyParameters.getKeyPair() != null) {
                return PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair());
            }
            keyParameters = parameters;
        }
        // Without a password or key pair, only the username is sent, using the "none" method.
        return NoneClientAuthentication.defaultAuthentication(keyParameters.getUsername());
    }
}
