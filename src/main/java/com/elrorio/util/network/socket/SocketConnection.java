/*
 * Wraps a connected socket as a byte-level transport connection that reads and writes through
 * buffered streams over the current socket. The constructor records the creation time and the peer
 * address, then installs the socket's streams. secure later swaps in a TLS socket layered over the
 * plain one, so reads and writes after that go through TLS. A socket read timeout surfaces as
 * ReadTimeoutException and other I/O failures as ConnectionException, while close acts once
 * through an atomic flag.
 */
package com.elrorio.util.network.socket;

import com.elrorio.util.Checks;
import com.elrorio.util.Clock;
import com.elrorio.util.IoHelper;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.channel.ReadTimeoutException;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Transport connection over a connected socket.</p>
 */
public class SocketConnection implements TransportConnection2, SocketAware {

    // Instance ------------------------------------------------------------------------------------

    private final long creationTime;
    private final Map<Object, Object> attributes;
    private final AtomicBoolean closed;
    /**
     * Volatile because secure swaps the socket and its streams while other threads may be using
     * them; use sets all three together, taking the streams from the socket it stores.
     */
    private volatile TransportAddress remoteAddress;
    private volatile Socket socket;
    private volatile InputStream input;
    private volatile OutputStream output;

    /**
     * <p>Creates a new <code>SocketConnection</code> instance.</p>
     *
     * @param socket connected socket
     * @throws IOException if the streams of the socket cannot be had
     */
    public SocketConnection(Socket socket) throws IOException {
        Checks.checkNotNull(socket);
        creationTime = Clock.now();
        attributes = new ConcurrentHashMap<Object, Object>();
        closed = new AtomicBoolean(false);
        // The peer address is taken from the plain socket once; setRemoteAddress can replace it,
        // and secure passes its host and port to the TLS socket factory.
        remoteAddress = new TransportAddress(socket.getInetAddress(), socket.getPort());
        use(socket);
    }


    /** {@inheritDoc} */
    @Override
    public long creationTime() {
        return creationTime;
    }


    /** {@inheritDoc} */
    @Override
    public TransportAddress localAddress() {
        // Read from the current socket on each call, so after secure it reflects the TLS socket.
        return new TransportAddress(socket.getLocalAddress(), socket.getLocalPort());
    }


    /**
     * @return address of the peer; for a connection through a proxy, the address behind the proxy
     */
    @Override
    public TransportAddress remoteAddress() {
        return remoteAddress;
    }


    /**
     * @param remoteAddress address of the peer, e.g. the one a proxy connected to
     */
    public void setRemoteAddress(TransportAddress remoteAddress) {
        Checks.checkNotNull(remoteAddress);
        this.remoteAddress = remoteAddress;
    }


    /** {@inheritDoc} */
    @Override
    public Map<Object, Object> attributes() {
        return attributes;
    }


    /** {@inheritDoc} */
    @Override
    public boolean closed() {
        return closed.get();
    }


    /** {@inheritDoc} */
    @Override
    public void close() {
        // getAndSet makes close act once: a second or concurrent call sees true and returns
        // without closing the socket again.
        if (closed.getAndSet(true))
            return;

        IoHelper.closeQuietly(socket);
    }


    /** {@inheritDoc} */
    @Override
    public int read() throws ConnectionException {
        try {
            return input.read();
        } catch (IOException e) {
            // A socket read timeout becomes ReadTimeoutException so callers can tell it apart from
            // a broken connection.
            throw readFailure(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public int read(byte[] b, int off, int len) throws ConnectionException {
        try {
            return input.read(b, off, len);
        } catch (IOException e) {
            throw readFailure(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public int availableBytes() throws ConnectionException {
        try {
            return input.available();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void write(byte b) throws ConnectionException {
        try {
            output.write(b);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void write(byte[] b, int off, int len) throws ConnectionException {
        try {
            output.write(b, off, len);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void flush() throws ConnectionException {
        try {
            output.flush();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public Socket socket() {
        return socket;
    }


    /** {@inheritDoc} */
    @Override
    public SSLSocket secure(SSLSocketFactory sslSocketFactory) throws IOException {
        // Flush first so bytes buffered for the plain socket reach the peer before the TLS socket
        // takes over; otherwise they would stay in the buffer that use discards.
        output.flush();
        // The final true asks the factory to close the plain socket when the TLS socket is closed.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, remoteAddress.getHost(),
                remoteAddress.getPort(), true);
        use(sslSocket);
        return sslSocket;
    }


    /** {@inheritDoc} */
    @Override
    public void handshake(boolean clientMode) throws IOException {
        // Expects secure to have run already; before that the socket is plain and the cast fails.
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.setUseClientMode(clientMode);
        sslSocket.startHandshake();
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.valueOf(socket);
    }


    // Private -------------------------------------------------------------------------------------

    private void use(Socket socket) throws IOException {
        // Both streams are built before any field is set, so if getting either stream throws, the
        // connection keeps its previous socket and streams.
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        this.socket = socket;
        this.input = in;
        this.output = out;
    }

    private static ConnectionException readFailure(IOException e) {
        // Example: a read on a socket with SO_TIMEOUT set that waits past the limit throws
        // SocketTimeoutException, returned here as ReadTimeoutException; any other IOException
        // becomes a plain ConnectionException.
        if (e instanceof SocketTimeoutException)
            return new ReadTimeoutException(e);

        return new ConnectionException(e);
    }
}
