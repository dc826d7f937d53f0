package com.elrorio.util.network.transport;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Input stream that reads from a connection; closing it closes the connection.</p>
 */
public class ConnectionInputStream extends InputStream {

    // Instance ------------------------------------------------------------------------------------

    private final TransportConnection2 connection;

    /**
     * <p>Creates a new <code>ConnectionInputStream</code> instance.</p>
     *
     * @param connection connection to read from
     */
    public ConnectionInputStream(TransportConnection2 connection) {
        Checks.checkNotNull(connection);
        this.connection = connection;
    }


    /** {@inheritDoc} */
    @Override
    public int read() throws IOException {
        return connection.read();
    }


    /** {@inheritDoc} */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A bad array, offset or length is rejected before the connection is touched.
        Checks.checkBounds(b, off, len);
        // A zero-length read returns 0 at once without blocking, as the InputStream contract
        // requires.
        if (len == 0)
            return 0;

        return connection.read(b, off, len);
    }


    /** {@inheritDoc} */
    @Override
    public int available() throws IOException {
        return connection.availableBytes();
    }


    /** {@inheritDoc} */
    @Override
    public void close() {
        // This closes the whole connection, so any output stream on it stops working too.
        connection.close();
    }
}
