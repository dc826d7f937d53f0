package com.elrorio.inet.util;

import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.socket.SocketTransportOptions;

import java.io.IOException;
import java.net.Socket;

/**
 * Proxy server through which a socket to a host is opened.
 */
public abstract class Proxy {

    private final String proxyHost;
    private final int proxyPort;
    private String user;
    private String passwd;
    private SocketConnection connection;

    protected Proxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the credentials given to the proxy; <code>null</code> for none.
     */
    public void setUserPasswd(String user, String passwd) {
        this.user = user;
        this.passwd = passwd;
    }

    /**
     * Opens a socket to host and port through the proxy.
     *
     * @param localAddress local address to bind to, or <code>null</code> for any
     * @param host the destination host.
     * @param port the destination port.
     * @param timeout the time limit of the connection to the proxy in milliseconds.
     * @throws IOException if the proxy cannot be reached or refuses the connection.
     */
    public void connect(TransportAddress localAddress, String host, int port, long timeout) throws IOException {
        // user and passwd are read here, so setUserPasswd must be called before connect to take
        // effect.
        ProxySocketConnector connector = new ProxySocketConnector(
                new ProxyDescriptor(proxyHost, proxyPort, user, passwd),
                service(),
                new TransportRoute(localAddress, new TransportAddress(host, port), timeout),
                SocketTransportOptions.defaults());
        SocketConnection socketConnection = (SocketConnection) connector.connect();
        // the time limit was for connecting only
        socketConnection.socket().setSoTimeout(0);
        // Stored only after the connection succeeds, so getSocket stays null when connect throws.
        // A second connect replaces the reference.
        connection = socketConnection;
    }

    /**
     * @return the socket opened by {@link #connect}, or <code>null</code> before it
     */
    public Socket getSocket() {
        return connection == null ? null : connection.socket();
    }

    /**
     * @return the service that speaks the protocol of this proxy
     */
    protected abstract ProxyService service();
}
