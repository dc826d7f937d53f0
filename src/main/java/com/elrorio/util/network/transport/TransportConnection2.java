package com.elrorio.util.network.transport;

import com.elrorio.util.network.channel.ConnectionException;

/**
 * <p>Transport connection that reads and writes bytes.</p>
 */
public interface TransportConnection2 extends TransportConnection {

    /**
     * @return next byte, or -1 at the end of the stream
     * @throws ConnectionException if reading fails
     */
    int read() throws ConnectionException;

    /**
     * @return number of bytes read, or -1 at the end of the stream
     * @throws ConnectionException if reading fails
     */
    int read(byte[] b, int off, int len) throws ConnectionException;

    /**
     * @return number of bytes that can be read without blocking
     * @throws ConnectionException if the connection fails
     */
    int availableBytes() throws ConnectionException;

    void write(byte b) throws ConnectionException;

    void write(byte[] b, int off, int len) throws ConnectionException;

    /**
     * Writes may sit in a buffer; SocketConnection sends nothing until its buffer fills or flush
     * is called.
     */
    void flush() throws ConnectionException;
}
