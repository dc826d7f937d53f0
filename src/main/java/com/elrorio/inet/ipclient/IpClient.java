package com.elrorio.inet.ipclient;

import com.elrorio.util.Checks;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;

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

    /**
     * @param connectionTimeout time limit of the connection in milliseconds; 0 for none
     */
    public IpClient(String hostname, int port, int connectionTimeout) {
        Checks.checkNotNull((Object) hostname);
        this.hostname = hostname;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        listeners = new CopyOnWriteArrayList<IpClientListener>();
    }

    public synchronized IpClient connect() throws IpClientException {
        try {
            SocketConnection socketConnection =
                    (SocketConnection) PlainSocketConnector.createMillis(hostname, port, connectionTimeout).connect();
            connection = socketConnection;
            input = new ConnectionInputStream(socketConnection);
            output = new ConnectionOutputStream(socketConnection);
        } catch (IOException e) {
            throw new IpClientException(e.getMessage(), e);
        }
        fireIpConnected();
        return this;
    }

    /**
     * Closes the connection; does nothing when not connected.
     */
    public synchronized void disconnect() throws IpClientException {
        if (connection == null)
            return;

        connection.close();
        connection = null;
        input = null;
        output = null;
        fireIpDisconnected();
    }

    /**
     * @return socket of the connection, or <code>null</code> when not connected
     */
    public Socket getSocket() {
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
