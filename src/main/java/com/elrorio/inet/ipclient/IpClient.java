package com.elrorio.inet.ipclient;

import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.socket.SocketTransportOptions;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP client: connects to hostname and port and exposes the connection as an input and an output stream.
 * Data written to the output stream is sent when the stream is flushed.
 */
public class IpClient {

    protected final String hostname;
    protected final int port;
    protected final int connectionTimeout;
    protected InputStream input;
    protected OutputStream output;

    private final List<IpClientListener> listeners;
    private SocketConnection connection;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String proxyType;
    private int readTimeout;

    /**
     * @param connectionTimeout time limit of the connection in milliseconds; 0 for none
     */
    public IpClient(String hostname, int port, int connectionTimeout) {
        Checks.checkNotNull(hostname);
        this.hostname = hostname;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        // A copy-on-write list lets listeners be added while events are being fired.
        listeners = new CopyOnWriteArrayList<IpClientListener>();
    }

    /**
     * Synchronized with disconnect, so a connection is set up or torn down whole.
     */
    public synchronized IpClient connect() throws IpClientException {
        SocketConnection socketConnection = null;
        try {
            socketConnection = (SocketConnection) connector().connect();
            // secure runs on the new connection before the read timeout is set and before any
            // stream is made.
            secure(socketConnection);
            // The read timeout is taken at connect; a later setReadTimeout applies from the next
            // connect.
            socketConnection.socket().setSoTimeout(readTimeout);
            connection = socketConnection;
            input = new ConnectionInputStream(socketConnection);
            output = new ConnectionOutputStream(socketConnection);
        } catch (IOException e) {
            // A failure after the connection opened closes it, so no socket is left open.
            if (socketConnection != null)
                socketConnection.close();
            throw new IpClientException(e.getMessage(), e);
        }
        // Fired only after connection, input and output are set, so listeners see a usable client.
        fireIpConnected();
        return this;
    }

    /**
     * Connects through this proxy from the next {@link #connect} on; a <code>null</code> host for none.
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * @param proxyType type of the proxy as <code>Proxy.serviceFor</code> knows it
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * @param readTimeout time limit of each read in milliseconds; 0 for none
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Called on the new connection before its streams are used; subclasses that secure it override this.
     */
    protected void secure(SocketConnection socketConnection) throws IOException {
    }

    private TransportConnector<TransportConnection2> connector() {
        // Without a proxy host the connection is direct, and proxyType is not used.
        if (proxyHost == null)
            return PlainSocketConnector.createMillis(hostname, port, connectionTimeout);

        // connectionTimeout also limits reaching the server through the proxy.
        return new ProxySocketConnector(new ProxyDescriptor(proxyHost, proxyPort, proxyUser, proxyPassword),
                Proxy.serviceFor(proxyType), new TransportRoute(new TransportAddress(hostname, port), connectionTimeout),
                SocketTransportOptions.defaults());
    }

    /**
     * Closes the connection; does nothing when not connected.
     */
    public synchronized void disconnect() throws IpClientException {
        if (connection == null)
            return;

        connection.close();
        connection = null;
        // The streams are cleared too, so getInputStream and getOutputStream return null
        // afterwards.
        input = null;
        output = null;
        fireIpDisconnected();
    }

    /**
     * @return socket of the connection, or <code>null</code> when not connected
     */
    public Socket getSocket() {
        // A local copy, since this method is not synchronized and disconnect may clear the field
        // meanwhile.
        SocketConnection socketConnection = connection;
        return socketConnection == null ? null : socketConnection.socket();
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void addIpClientListener(IpClientListener listener) {
        // Null listeners are rejected here, so firing never meets one.
        Checks.checkNotNull(listener);
        listeners.add(listener);
    }

    protected void fireIpConnected() {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        for (IpClientListener listener : listeners)
            listener.connected(event);
    }

    protected void fireIpDisconnected() {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        for (IpClientListener listener : listeners)
            listener.disconnected(event);
    }
}
