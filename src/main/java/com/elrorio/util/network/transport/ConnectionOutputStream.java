package com.elrorio.util.network.transport;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Output stream that writes to a connection; closing it closes the connection.</p>
 */
public class ConnectionOutputStream extends OutputStream {

    // Instance ------------------------------------------------------------------------------------

    private final TransportConnection2 connection;

    /**
     * <p>Creates a new <code>ConnectionOutputStream</code> instance.</p>
     *
     * @param connection connection to write to
     */
    public ConnectionOutputStream(TransportConnection2 connection) {
        Checks.checkNotNull(connection);
        this.connection = connection;
    }


    /** {@inheritDoc} */
    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits are written; for example 0x1FF writes 0xFF.
        connection.write((byte) b);
    }


    /** {@inheritDoc} */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Checks.checkBounds(b, off, len);
        // There is no shortcut for zero length; the call always reaches the connection.
        connection.write(b, off, len);
    }


    /** {@inheritDoc} */
    @Override
    public void flush() throws IOException {
        connection.flush();
    }


    /** {@inheritDoc} */
    @Override
    public void close() {
        // This closes the whole connection, so any input stream on it stops working too.
        connection.close();
    }
}
