/*
 * Opens TCP client connections over one fixed route and wraps each connected Socket in a
 * SocketConnection. The static factories build a TransportRoute from an address and timeout and
 * use the default SocketTransportOptions. connect creates an unconnected socket, lets
 * configureSocket set the read timeout, apply the options and optionally bind a source address,
 * then connects with the route's timeout. On failure the socket is closed and the error becomes
 * ConnectTimeoutException for a timeout or ConnectionException for anything else.
 */
package com.elrorio.util.network.socket;

import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.Time;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.channel.ConnectTimeoutException;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class PlainSocketConnector implements TransportConnector<TransportConnection2> {

    /**
     * The timeout is stored in the route as milliseconds and later serves as both the connect and
     * the read timeout.
     */
    public static PlainSocketConnector create(TransportAddress address, Time timeout) {
        return new PlainSocketConnector(
                new TransportRoute(address, timeout.toMillis()),
                SocketTransportOptions.defaults()
        );
    }

    /**
     * For example, createMillis(host, 8080, 5000) yields a route with a 5000 ms connect and read
     * timeout.
     */
    public static PlainSocketConnector createMillis(String host, int port, long timeoutMillis) {
        return create(new TransportAddress(host, port), Time.millis(timeoutMillis));
    }

    public static PlainSocketConnector createWithTime(String host, int port, Time timeout) {
        return create(new TransportAddress(host, port), timeout);
    }

    // Instance ------------------------------------------------------------------------------------

    private final TransportRoute route;
    private final SocketTransportOptions options;


    /**
     * <p>Creates a new <code>PlainSocketConnector</code> instance.</p>
     */
    public PlainSocketConnector(TransportRoute route, SocketTransportOptions options) {
        Checks.checkNotNull(route);
        this.route = route;

        Checks.checkNotNull(options);
        this.options = options;
    }


    /**
     * <p>Creates a new <code>PlainSocketConnector</code> instance.</p>
     */
    public PlainSocketConnector(TransportRoute route) {
        this(route, SocketTransportOptions.defaults());
    }


    // Public --------------------------------------------------------------------------------------

    /**
     * @return destination address of the route
     */
    public TransportAddress getAddress() {
        return route.getDestination();
    }


    /** {@inheritDoc} */
    @Override
    public TransportConnection2 connect() throws ConnectionException {
        // Declaring the socket outside the try lets both catch blocks close a socket that was
        // created but never connected.
        Socket socket = null;
        try {
            socket = new Socket();
            configureSocket(socket);
            // Socket.connect takes its timeout as an int of milliseconds, hence the cast; in the
            // socket API 0 means no limit.
            socket.connect(route.getDestination().asSocketAddress(), (int) route.getTimeout());
            return new SocketConnection(socket);
        } catch (SocketTimeoutException e) {
            IoHelper.closeQuietly(socket);
            // This catch must come before the generic one, since SocketTimeoutException is itself
            // an Exception; that is how timeouts get their own type.
            throw new ConnectTimeoutException();
        } catch (Exception e) {
            IoHelper.closeQuietly(socket);
            throw new ConnectionException(e);
        }
    }


    // Object overrides ----------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return strings[1] + route + strings[0] + options +
                '}';
    }

    // Protected -----------------------------------------------------------------------------------

    protected void configureSocket(Socket socket) throws Exception {
        // options.apply runs after this line, so an soTimeout set in the options replaces the
        // route timeout.
        socket.setSoTimeout((int) route.getTimeout());
        options.apply(socket);
        // Binding has to happen before connect; without a source the system picks the local
        // address and port.
        if (route.getSource() == null)
            return;
        socket.bind(route.getSource().asSocketAddress());
    }


    /**
     * These hold the toString texts, filled once by the static block below.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // XOR-decodes each constant with a five-character key
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 126;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 87;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 122;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
