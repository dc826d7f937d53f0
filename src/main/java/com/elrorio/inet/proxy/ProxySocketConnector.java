/*
 * Opens a socket to the proxy host and port from the descriptor, reusing the route's source
 * address and timeout, and then asks the ProxyService to tunnel it to the route's real
 * destination. On success, the socket's remote address is overwritten with that destination so
 * callers see the tunneled endpoint. On any failure, the socket is closed and the error is wrapped
 * in ConnectionException.
 */
package com.elrorio.inet.proxy;

import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.transport.TransportConnector;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.socket.SocketTransportOptions;

public class ProxySocketConnector implements TransportConnector<TransportConnection2> {

    private final ProxyDescriptor descriptor;
    private final ProxyService service;
    private final PlainSocketConnector connector;
    private final TransportRoute transport;

    public ProxySocketConnector(ProxyDescriptor descriptor, ProxyService service, TransportRoute transport, SocketTransportOptions options) {
        Checks.checkNotNull(descriptor);
        this.descriptor = descriptor;
        Checks.checkNotNull(service);
        this.service = service;
        Checks.checkNotNull(transport);
        this.transport = transport;
        // The proxy address is taken from the descriptor only here, so later changes to its host
        // or port do not affect this connector, while the credentials are reread on every connect.
        this.connector = new PlainSocketConnector(
            new TransportRoute(
                transport.getSource(), 
                new TransportAddress(this.descriptor.getHost(), this.descriptor.getPort()), 
                transport.getTimeout()
            ),
            options
        );
    }

    public TransportAddress remoteAddress() {
        return transport.getDestination();
    }

    @Override
    public TransportConnection2 connect() throws ConnectionException {
        SocketConnection c = (SocketConnection) connector.connect();
        try {
            service.openProxy(c, transport.getDestination(), descriptor.getUsername(), descriptor.getPassword());
            c.setRemoteAddress(transport.getDestination());
            return c;
        } catch (Exception ex) {
            // Closing first keeps a half-negotiated proxy socket from leaking when the handshake
            // fails or a cast inside the service throws.
            c.close();
            throw new ConnectionException(ex);
        }
    }
}
