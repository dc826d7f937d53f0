/*
 * Runs one SSH connection-layer channel over a shared message connection and keeps flow-control
 * windows in both directions. Incoming window-adjust, data, EOF and close messages arrive through
 * the handle methods. Data goes to the bound listeners, and the local window is consumed, then
 * topped up with a window-adjust message once it falls to a third of its initial size. Outgoing
 * bytes pass through a pluggable Writer: the default non-blocking one sends what the remote window
 * and packet size allow and buffers the rest until a window adjust drains it, while blockingWrite
 * swaps in one that waits for window space.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.util.Checks;
import com.elrorio.util.Time;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.channel.WriteException;
import com.elrorio.util.network.channel.ChannelClosedException;
import com.elrorio.util.network.channel.MessageConnection;
import com.elrorio.util.network.connection.Connection;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Channel implements SshMsgChannelWindowAdjust.Handler,
    SshMsgChannelData.Handler,
    SshMsgChannelExtendedData.Handler,
    SshMsgChannelEof.Handler,
    SshMsgChannelClose.Handler {

    /**
     * Poll interval for BlockingWriter: a waiting thread rechecks the window and its closed flag
     * every millisecond even when no signal arrives.
     */
    protected static final Time WRITE_ALLOWED_TIMEOUT = Time.millis(1L);

    /**
     * All outgoing messages go through this shared connection; address, creation time and
     * attribute queries delegate to it.
     */
    protected final MessageConnection<Message> connection;

    protected final int localId;
    /**
     * Peer's number for this channel, used as the recipient in every message this class sends.
     */
    protected final int remoteId;

    /**
     * Bytes the peer may still send us: reduced by each incoming data message and refilled by
     * adjustLocalWindow.
     */
    protected final Window localWindow;
    /**
     * Refill threshold, a third of the initial local window by integer division, e.g. 32768 / 3 =
     * 10922.
     */
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;

    /**
     * Bytes we may still send: reduced by sendData and raised by the writer's adjustWindow.
     */
    protected final Window remoteWindow;
    protected final int remoteMaxPacketSize;

    /**
     * Insertion-ordered set: listeners are notified in bind order and binding the same listener
     * twice has no effect.
     */
    protected final Set<Listener> listeners;
    protected final Logger        logger;

    /**
     * Starts as a NonBlockingWriter; blockingWrite may replace it.
     */
    protected Writer writer;

    /**
     * Volatile so write loops running on other threads see a close promptly.
     */
    protected volatile boolean closed;

    public Channel(MessageConnection<Message> connection, int localId, int remoteId, long localWindowSize, int localMaxPacketSize, long remoteWindowSize, int remoteMaxPacketSize) {
        Checks.checkNotNull(connection);

        this.connection = connection;

        this.localId = localId;
        this.remoteId = remoteId;

        this.localWindow = new Window(localWindowSize);
        this.localWindowMinSize = localWindowSize / 3L;
        // Both maximum packet sizes must be non-negative; the window sizes are passed to Window
        // unchecked here.
        Checks.checkAtLeast(localMaxPacketSize, 0L, strings[9]);
        this.localMaxPacketSize = localMaxPacketSize;

        this.remoteWindow = new Window(remoteWindowSize);
        Checks.checkAtLeast(remoteMaxPacketSize, 0L, strings[10]);
        this.remoteMaxPacketSize = remoteMaxPacketSize;

        listeners = new LinkedHashSet<Listener>();
        logger = Logger.getLogger(strings[11]);

        // Must come after remoteMaxPacketSize is assigned, because the NonBlockingWriter
        // constructor sizes its buffers from it.
        writer = new NonBlockingWriter();
    }

    public int localId() {
        return localId;
    }

    public int remoteId() {
        return remoteId;
    }

    public TransportAddress localAddress() {
        return connection.localAddress();
    }

    public TransportAddress remoteAddress() {
        return connection.remoteAddress();
    }

    public long creationTime() {
        return connection.creationTime();
    }

    public Map<Object, Object> attributes() {
        return connection.attributes();
    }

    public MessageConnection<Message> connection() {
        return connection;
    }

    @Override
    public void handle(SshMsgChannelWindowAdjust adjust, Connection<Message> sender) {
        // Routed to the writer, which both grows the remote window and wakes blocked writers or
        // drains buffered bytes.
        writer.adjustWindow(adjust.bytesToAdd);
    }

    @Override
    public void handle(SshMsgChannelData data, Connection<Message> sender) {
        // Listeners see the data before the window is charged with its length and possibly
        // refilled.
        raiseDataEvent(data);
        localWindow.decrease(data.length);
        adjustLocalWindow();
    }

    @Override
    public void handle(SshMsgChannelExtendedData data, Connection<Message> sender) {}

    @Override
    public void handle(SshMsgChannelEof eof, Connection<Message> sender) {
        raiseEofEvent();
    }

    @Override
    public void handle(SshMsgChannelClose close, Connection<Message> sender) {
        // A close from the peer runs the local close, which answers with a close message of our
        // own.
        close();
    }

    public void sendRequestSuccess(boolean wantReply) {
        // When the peer did not ask for a reply, nothing is sent.
        if (wantReply) {
            send(new SshMsgChannelSuccess(remoteId));
        }
    }

    public void sendRequestFailure(boolean wantReply) {
        if (wantReply) {
            send(new SshMsgChannelFailure(remoteId));
        }
    }

    public void bind(Listener listener) {
        Checks.checkNotNull(listener);
        listeners.add(listener);
    }

    public void unbind(Listener listener) {
        listeners.remove(listener);
    }

    public void close() {
        // The flag is set first so write loops stop. Then the peer is told, listeners are
        // notified, and last the writer is closed to wake any thread waiting for window.
        if (!closed) {
            closed = true;
            send(new SshMsgChannelClose(remoteId));

            raiseClosedEvent();

            writer.close();
        }
    }

    public boolean closed() {
        return closed;
    }

    public void write(byte[] bytes, int offset, int length) throws WriteException {
        write(bytes, offset, length, false);
    }

    public void writeStderr(byte[] bytes, int offset, int length) throws WriteException {
        write(bytes, offset, length, true);
    }

    /**
     * Sends EOF only; the channel is not marked closed, so writes are not refused by this code
     * afterward.
     */
    public void eof() {
        send(new SshMsgChannelEof(remoteId));
    }

    public void blockingWrite() {
        // Switches once; if the writer is already blocking, this does nothing.
        if (writer instanceof NonBlockingWriter) {
            writer = new BlockingWriter();
        }
    }

    @Override
    public String toString() {
        // Labels come from the string table, joined with the current field values.
        return strings[5] + localId +
            strings[3] + remoteId +
            strings[1] + localWindow +
            strings[4] + localWindowMinSize +
            strings[7] + localMaxPacketSize +
            strings[8] + remoteWindow +
            strings[6] + remoteMaxPacketSize +
            strings[0] + writer +
            strings[2] + closed +
            '}';
    }

    /**
     * Each writer call reports how many bytes it took, and the loop advances by that much. Example
     * with remoteMaxPacketSize 4096, a large window and length 10000: a blocking writer takes
     * 4096, 4096, then 1808. A non-blocking writer with a zero window buffers all 10000 in one
     * call.
     */
    protected void write(byte[] bytes, int offset, int length, boolean stderr) throws WriteException {
        while (length > 0 && !closed) {
            int written = writer.write(bytes, offset, length, stderr);

            offset += written;
            length -= written;
        }

        // Checked after the loop, so the exception is thrown whenever the channel is closed by
        // then, whether or not bytes remained.
        if (closed) {
            throw new ChannelClosedException();
        }
    }

    protected void adjustLocalWindow() {
        // Refills when the window is at or below the threshold. Example: initial 3000, threshold
        // 1000; after 2000 bytes arrive the size is 1000, which is not above 1000, so an adjust
        // for localWindow.space() is sent and added locally.
        if (!(localWindow.size() > localWindowMinSize)) {
            long increment = localWindow.space();

            send(new SshMsgChannelWindowAdjust(remoteId, increment));

            localWindow.increase(increment);
        }
    }

    /**
     * Control messages never throw to callers: any failure is only logged.
     */
    protected void send(Message message) {
        try {
            connection.write(message);
        } catch (Exception e) {
            logErrorSendingMessage(e);
        }
    }

    /**
     * Unlike send, failures propagate. A WriteException passes through unchanged, any other
     * ConnectionException is wrapped in one, and the remote window is charged only after the write
     * returns normally.
     */
    protected void sendData(byte[] bytes, int offset, int length, boolean stderr) throws WriteException {
        try {
        if (stderr) {
            connection.write(new SshMsgChannelExtendedData(remoteId, DataType.SSH_EXTENDED_DATA_STDERR, bytes, offset, length));
            remoteWindow.decrease(length);
        } else {
            connection.write(new SshMsgChannelData(remoteId, bytes, offset, length));
            remoteWindow.decrease(length);
        }
        } catch (WriteException e) {
            throw e;
        } catch (ConnectionException e) {
            throw new WriteException(e);
        }
    }

    protected int nextDataPacketSize(int requested) {
        // Smallest of the packet limit, the remote window and the request. Example: limit 32768,
        // window 1000, request 5000 gives 1000, and a zero window gives 0. The cast cannot
        // overflow because the inner minimum is at most the int request.
        return Math.min(remoteMaxPacketSize, (int) Math.min(remoteWindow.size(), requested));
    }

    protected void raiseDataEvent(SshMsgChannelData data) {
        for (Listener listener : listeners) {
            // Listeners receive the message's byte array itself.
            listener.onData(this, data.data);
        }
    }

    protected void raiseEofEvent() {
        for (Listener listener : listeners) {
            listener.onEof(this);
        }
    }

    protected void raiseClosedEvent() {
        for (Listener listener : listeners) {
            listener.onClosed(this);
        }
    }

    protected void logErrorSendingMessage(Throwable e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, strings[12], e);
        }
    }

    protected interface Writer {

        /**
         * Returns the number of bytes taken from the range, which the channel's write loop uses to
         * advance offset and length.
         */
        int write(byte[] bytes, int offset, int length, boolean stderr) throws WriteException;

        void adjustWindow(long bytesToAdd);

        void close();
    }

    public interface Listener {

        /**
         * Callbacks run synchronously inside the handle methods and close, on the thread that
         * calls them.
         */
        void onData(Channel channel, byte[] data);

        void onEof(Channel channel);

        void onClosed(Channel channel);
    }

    /**
     * One lock serializes writes, window increases and close, and the condition is signalled on
     * each increase and on close so waiting writers recheck.
     */
    protected class BlockingWriter implements Writer {

        private final Lock      lock;
        private final Condition writable;

        /**
         * Separate from the channel's flag and set only by this writer's close; it ends the wait
         * in awaitWindow.
         */
        private volatile boolean closed;

        public BlockingWriter() {
            lock = new ReentrantLock();
            writable = lock.newCondition();
        }

        @Override
        public int write(byte[] bytes, int offset, int length, boolean stderr) throws WriteException {
            lock.lock();
            try {
                // Returns once the window is non-zero or the writer is closed. After a close the
                // window may still be zero, and then the computed size is 0.
                awaitWindow();

                int nextDataPacketSize = nextDataPacketSize(length);

                sendData(bytes, offset, nextDataPacketSize, stderr);

                return nextDataPacketSize;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void adjustWindow(long bytesToAdd) {
            lock.lock();
            try {
                remoteWindow.increase(bytesToAdd);
                writable.signalAll();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() {
            lock.lock();
            try {
                closed = true;
                writable.signalAll();
            } finally {
                lock.unlock();
            }
        }

        private void awaitWindow() {
            while (remoteWindow.size() == 0L && !closed) {
                try {
                    // Awaiting releases the lock, which lets adjustWindow and close acquire it and
                    // signal.
                    writable.await(WRITE_ALLOWED_TIMEOUT.value, WRITE_ALLOWED_TIMEOUT.unit);
                } catch (InterruptedException e) {
                    // keep waiting until the remote window opens or the writer is closed
                }
            }
        }
    }

    /**
     * Never waits: it sends one packet directly only when the window allows and that stream has
     * nothing buffered. Otherwise it appends the whole remainder to the stream's buffer and
     * reports it all taken, leaving adjustWindow to send it later.
     */
    protected class NonBlockingWriter implements Writer {

        private final GrowableByteArray dataBuffer;
        private final GrowableByteArray stderrBuffer;

        private final Lock lock;

        public NonBlockingWriter() {
            // Initial capacity of twice the peer's maximum packet size, per stream.
            dataBuffer = new GrowableByteArray(2 * remoteMaxPacketSize);
            stderrBuffer = new GrowableByteArray(2 * remoteMaxPacketSize);

            lock = new ReentrantLock();
        }

        @Override
        public int write(byte[] bytes, int offset, int length, boolean stderr) throws WriteException {
            lock.lock();
            try {
                int nextDataPacketSize = nextDataPacketSize(length);

                GrowableByteArray buffer = stderr ? stderrBuffer : dataBuffer;

                // Requiring an empty buffer keeps order, so new bytes never overtake ones already
                // queued for the same stream.
                if (nextDataPacketSize > 0 && buffer.isEmpty()) {
                    sendData(bytes, offset, nextDataPacketSize, stderr);
                    return nextDataPacketSize;
                }

                buffer.write(bytes, offset, length);

                return length;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void adjustWindow(long bytesToAdd) {
            lock.lock();
            try {
                remoteWindow.increase(bytesToAdd);
                // Data is drained before stderr, so queued data gets the first share of new
                // window.
                drainBuffer(dataBuffer);
                drainBuffer(stderrBuffer);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() {
        }

        /**
         * Sends consecutive packets from the start of the buffer while the window allows, then
         * drops the sent prefix. Example with 10000 buffered, window 6000 and packet limit 4096:
         * it sends 4096 and 1904, the window reaches 0, and 6000 are dropped, leaving 4000.
         */
        private void drainBuffer(GrowableByteArray buffer) {
            try {
                int offset = 0;
                int size   = buffer.size();

                int nextDataPacketSize;
                while (size > 0 && (nextDataPacketSize = nextDataPacketSize(size)) > 0) {
                    sendData(buffer.getBuffer(), offset, nextDataPacketSize, buffer == stderrBuffer);

                    offset += nextDataPacketSize;
                    size -= nextDataPacketSize;
                }

                buffer.dropFirst(offset);
            } catch (Exception e) {
                logErrorSendingMessage(e);
            }
        }
    }

    /**
     * Holds the validation messages, logger name, log message and toString labels used above.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        // Each pass XORs every character of the current string with a key picked by position
        // modulo 5, interns it and stores it. The state starts at -1, so the default branch fills
        // index 0, and each later state fills the next index until state 11 stores index 12 and
        // leaves the loop.
        String[] decoded = new String[13];
        String encoded = "";
        int state = -1;
        String[] target = decoded;
        int index = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char c = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 8;
                        break;
                    default:
                        key = 113;
                }
                chars[pos] = (char) (c ^ key);
            }
            String value = new String(chars).intern();
            switch (state) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    target[index] = value;
                    target = decoded;
                    index = 7;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    target[index] = value;
                    target = decoded;
                    index = 8;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    target[index] = value;
                    target = decoded;
                    index = 9;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    target[index] = value;
                    target = decoded;
                    index = 10;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    target[index] = value;
                    target = decoded;
                    index = 11;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    target[index] = value;
                    target = decoded;
                    index = 12;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    target[index] = value;
                    break decode;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
            }
        }
        // Assigned after all 13 entries are filled, during class initialization and so before any
        // constructor reads indices 9 to 11.
        strings = decoded;
    }
}
