/*
 * Wraps a BlockingChannel so that messages are read on an executor thread and pushed to a listener
 * instead of being pulled by the caller. start stores the listener and submits this object to the
 * executor, whose run loop reads one message at a time until the channel is closed. Writes,
 * addresses, attributes and codec calls go straight to the wrapped channel. The closed flag is
 * shared between the reading thread and any thread calling close; it keeps close idempotent and
 * suppresses end-of-stream, timeout and error callbacks that come after close.
 */
package com.elrorio.util.network.channel;

import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.transport.TransportConnection2;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Message channel that reads its messages on an executor thread and passes them to a listener.</p>
 */
public class ThreadedChannel<M> implements MessageChannel<M>, CodecAware<M>, Runnable {

    // Instance ------------------------------------------------------------------------------------

    private final BlockingChannel<M> channel;
    private final ExecutorService executor;
    /**
     * This flag is set by close and polled by the run loop; AtomicBoolean makes the change visible
     * across threads.
     */
    private final AtomicBoolean closed;
    /**
     * readOne and notifyError call the listener without a null check, so start must set it before
     * run executes.
     */
    private MessageChannelListener<M> listener;

    /**
     * <p>Creates a new <code>ThreadedChannel</code> instance.</p>
     *
     * @param config   connection
     * @param codec    codec
     * @param executor executor
     */
    public ThreadedChannel(TransportConnection2 config, Codec<M> codec, ExecutorService executor) {
        this(new BlockingChannel<M>(config, codec), executor);
    }

    /**
     * <p>Creates a new <code>ThreadedChannel</code> instance.</p>
     *
     * @param channel  channel
     * @param executor executor
     */
    public ThreadedChannel(BlockingChannel<M> channel, ExecutorService executor) {
        Checks.checkNotNull(channel);
        this.channel = channel;

        Checks.checkNotNull(executor);
        this.executor = executor;

        closed = new AtomicBoolean(false);
    }


    /** {@inheritDoc} */
    @Override
    public long creationTime() {
        return channel.creationTime();
    }


    /** {@inheritDoc} */
    @Override
    public TransportAddress localAddress() {
        return channel.localAddress();
    }


    /** {@inheritDoc} */
    @Override
    public TransportAddress remoteAddress() {
        return channel.remoteAddress();
    }


    /** {@inheritDoc} */
    @Override
    public Map<Object, Object> attributes() {
        return channel.attributes();
    }


    /** {@inheritDoc} */
    @Override
    public boolean closed() {
        return closed.get();
    }


    /** {@inheritDoc} */
    @Override
    public void close() {

        // getAndSet lets only the first caller through, so the wrapped channel is closed and
        // onClosed fires at most once, even when called concurrently.
        if (closed.getAndSet(true))
            return;

        channel.close();

        // The local copy makes the null check and the call see the same value; close may run
        // before start, when no listener is set yet.
        MessageChannelListener<M> l = listener;
        if (l == null)
            return;

        l.onClosed(this);
    }


    /** {@inheritDoc} */
    @Override
    public void start(MessageChannelListener<M> listener) throws ChannelException {
        Checks.checkNotNull(listener);
        this.listener = listener;
        // Submitting this Runnable is what begins reading; until start is called no messages are
        // read.
        executor.submit(this);
    }


    /** {@inheritDoc} */
    @Override
    public void write(M m) throws ChannelException {
        channel.write(m);
    }


    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            while (!closed.get()) {
                readOne();
            }
        } catch (Throwable t) {
            // Any exception other than end-of-stream or read timeout escapes readOne, including
            // one thrown by onMessage, and ends the loop for good.
            notifyError(t);
        }
    }


    /**
     * @return connection of the underlying channel
     */
    public TransportConnection2 getConfig() {
        return channel.getConfig();
    }


    /** {@inheritDoc} */
    @Override
    public Codec<M> getCodec() {
        return channel.getCodec();
    }


    /** {@inheritDoc} */
    @Override
    public void setCodec(Codec<M> codec) {
        channel.setCodec(codec);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return channel.toString();
    }


    // Private -------------------------------------------------------------------------------------

    private void readOne() throws Exception {
        try {
            M m = channel.read();
            listener.onMessage(this, m);
        } catch (EndOfStreamException ee) {
            // A read that fails because close shut the wrapped channel is expected, so no event is
            // reported.
            if (closed.get())
                return;

            listener.onEndOfStream(this);
            // nothing more can be read
            close();
        } catch (ReadTimeoutException e) {
            if (closed.get())
                return;

            // A timeout does not end the loop; the next iteration reads again.
            listener.onReadTimeout(this);
        }
    }

    private void notifyError(Throwable t) {
        if (closed.get())
            return;

        listener.onError(this, t);
    }
}
