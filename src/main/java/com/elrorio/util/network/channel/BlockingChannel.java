package com.elrorio.util.network.channel;

import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>Channel that reads and writes messages through a codec over a byte connection, blocking the caller.</p>
 *
 * @param <M> message type
 */
public class BlockingChannel<M> implements Connection<M>, CodecAware<M> {

    // Instance ------------------------------------------------------------------------------------

    private final TransportConnection2 config;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Volatile so a codec set by setCodec is seen by threads in read or write.
     */
    private volatile Codec<M> codec;

    /**
     * <p>Creates a new <code>BlockingChannel</code> instance.</p>
     *
     * @param config connection
     * @param codec  codec
     */
    public BlockingChannel(TransportConnection2 config, Codec<M> codec) {
        Checks.checkNotNull(config);
        this.config = config;

        Checks.checkNotNull(codec);
        this.codec = codec;

        // Both streams are made once over the same connection and live as long as the channel.
        input = new ConnectionInputStream(config);
        output = new ConnectionOutputStream(config);
    }


    /** {@inheritDoc} */
    @Override
    public long creationTime() {
        return config.creationTime();
    }


    /** {@inheritDoc} */
    @Override
    public TransportAddress localAddress() {
        return config.localAddress();
    }


    /** {@inheritDoc} */
    @Override
    public TransportAddress remoteAddress() {
        return config.remoteAddress();
    }


    /** {@inheritDoc} */
    @Override
    public Map<Object, Object> attributes() {
        return config.attributes();
    }


    /** {@inheritDoc} */
    @Override
    public boolean closed() {
        return config.closed();
    }


    /** {@inheritDoc} */
    @Override
    public void close() {
        // Closes the underlying connection, which both streams also use.
        config.close();
    }


    /**
     * @return next message
     * @throws EndOfStreamException if the stream ends
     * @throws ReadTimeoutException if the read time limit passes
     * @throws ChannelException     if reading fails otherwise
     */
    @Override
    public M read() throws ChannelException {
        try {
            // A null message means the codec saw the end of input.
            M m = codec.read(input);
            if (m == null)
                throw new EndOfStreamException(null);

            return m;
        } catch (ChannelException e) {
            // Channel exceptions from the codec pass through unwrapped. EOFException is caught
            // before the broader IOException and becomes EndOfStreamException.
            throw e;
        } catch (EOFException e) {
            throw new EndOfStreamException(e);
        } catch (IOException e) {
            throw new ChannelException(e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void write(M m) throws WriteException {
        try {
            codec.write(m, output);
            // Flushed per message so it is sent now rather than held in a buffer.
            output.flush();
        } catch (WriteException e) {
            // A WriteException from the codec passes through; other IO failures are wrapped.
            throw e;
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }


    /**
     * @return underlying connection
     */
    public TransportConnection2 getConfig() {
        return config;
    }


    /** {@inheritDoc} */
    @Override
    public Codec<M> getCodec() {
        return codec;
    }


    /** {@inheritDoc} */
    @Override
    public void setCodec(Codec<M> codec) {
        // Takes effect on the next read or write; a null codec is refused here.
        Checks.checkNotNull(codec);
        this.codec = codec;
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return config.toString();
    }
}
