/*
 * Gives a BlockingChannel socket-level access by casting its connection from getConfig to
 * SocketConnection and forwarding socket, secure and handshake to it.
 */
package com.elrorio.util.network.socket;

import com.elrorio.util.io.Codec;
import com.elrorio.util.network.channel.BlockingChannel;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Blocking channel over a socket connection.</p>
 */
public class SocketChannel<M> extends BlockingChannel<M> implements SocketAware {

    // Instance ------------------------------------------------------------------------------------


    /**
     * <p>Creates a new <code>SocketChannel</code> instance.</p>
     *
     * @param factory socket connection
     * @param codec   codec
     */
    public SocketChannel(SocketConnection factory, Codec<M> codec) {
        super(factory, codec);
    }


    /** {@inheritDoc} */
    @Override
    public Socket socket() {
        // The cast relies on getConfig yielding the SocketConnection that the only constructor
        // passed to super; any other type would throw ClassCastException.
        return ((SocketConnection) getConfig()).socket();
    }


    /** {@inheritDoc} */
    @Override
    public SSLSocket secure(SSLSocketFactory sslSocketFactory) throws IOException {
        // The SSLSocket returned by the connection is handed back to the caller.
        return ((SocketConnection) getConfig()).secure(sslSocketFactory);
    }


    /** {@inheritDoc} */
    @Override
    public void handshake(boolean b) throws IOException {
        ((SocketConnection) getConfig()).handshake(b);
    }
}
