/*
 * A socket-aware ThreadedChannel that keeps its parent's threaded read loop and adds socket,
 * secure and handshake, each reached by casting the connection from getConfig to SocketConnection.
 */
package com.elrorio.util.network.socket;

import com.elrorio.util.io.Codec;
import com.elrorio.util.network.channel.ThreadedChannel;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Threaded channel over a socket connection.</p>
 */
public class ThreadedSocketChannel<M> extends ThreadedChannel<M> implements SocketAware {

    // Instance ------------------------------------------------------------------------------------


    /**
     * <p>Creates a new <code>ThreadedSocketChannel</code> instance.</p>
     *
     * @param config   socket connection
     * @param codec    codec
     * @param executor executor
     */
    public ThreadedSocketChannel(SocketConnection config, Codec<M> codec, ExecutorService executor) {
        // The parent builds a BlockingChannel from this connection; the casts below rely on
        // getConfig yielding a SocketConnection from it.
        super(config, codec, executor);
    }


    /** {@inheritDoc} */
    @Override
    public Socket socket() {
        // If getConfig ever returned another TransportConnection2 type, this cast would throw
        // ClassCastException.
        return ((SocketConnection) getConfig()).socket();
    }


    /** {@inheritDoc} */
    @Override
    public SSLSocket secure(SSLSocketFactory sslSocketFactory) throws IOException {
        // TLS setup goes to the same connection the read loop uses.
        return ((SocketConnection) getConfig()).secure(sslSocketFactory);
    }


    /** {@inheritDoc} */
    @Override
    public void handshake(boolean b) throws IOException {
        ((SocketConnection) getConfig()).handshake(b);
    }
}
