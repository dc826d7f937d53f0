/*
 * Turns one SSH connection-protocol channel into a byte stream over a shared message connection.
 * No thread receives in the background. When a reading buffer is empty, or the remote window is
 * zero, the calling thread calls receive itself. receive reads one message from the base
 * connection and dispatches it to this object's handle methods, and receiveLock keeps receiving to
 * one thread at a time. Incoming data and stderr data fill two ReadingBuffers and shrink the local
 * window, which adjustLocalWindow grows again after reads. Outgoing data is cut to the remote
 * window and the peer's maximum packet size. The closed flag makes sure CLOSE is sent at most
 * once, whichever side closes first.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.ChannelOpenFailureReason;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.channel.MessageConnection;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.transport.TransportConnection2;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChannelConnection implements TransportConnection2, SshMsgGlobalRequestUnknown.Handler,
    SshMsgChannelOpenUnknown.Handler, SshMsgChannelWindowAdjust.Handler, SshMsgChannelData.Handler, SshMsgChannelExtendedData.Handler,
    SshMsgChannelEof.Handler, SshMsgChannelClose.Handler, SshMsgChannelRequestUnknown.Handler, SshMsgChannelSuccess.Handler,
    SshMsgChannelFailure.Handler
{

    /**
     * Language tag sent with every open-failure reply.
     */
    private static final String openFailureLanguage;

    protected final MessageConnection<Message> base;
    protected final int localId;
    protected final int remoteId;
    /**
     * Counts the bytes the peer may still send before more window is granted; data handlers shrink
     * it and adjustLocalWindow grows it.
     */
    protected final Window localWindow;
    /**
     * Threshold of one third of the initial local window, using integer division; with an initial
     * 30000 bytes, a window adjust is considered once the window falls to 10000 or below.
     */
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;
    /**
     * Counts the bytes this side may still send; the WINDOW_ADJUST handler grows it and sendData
     * shrinks it.
     */
    protected final Window remoteWindow;
    protected final int remoteMaxPacketSize;
    /**
     * When true, close() blocks until the peer's CLOSE has been received.
     */
    protected final boolean closeConfirmationRequired;

    /**
     * Reused by read() so that a single-byte read can go through the array-based path.
     */
    protected final byte[] oneByteReadingBuffer;
    protected final ReadingBuffer readingBuffer;
    protected final ReadingBuffer stderrReadingBuffer;

    protected final byte[] oneByteWritingBuffer;

    /**
     * receiveLock makes sure only one thread reads from the base connection at a time;
     * localWindowLock keeps window checks and buffer updates together in the handlers and in
     * adjustLocalWindow.
     */
    protected final Lock receiveLock;
    protected final Lock localWindowLock;

    protected final Logger logger;

    /**
     * Set by the first local close() or by the peer's CLOSE; getAndSet decides which of them sends
     * CLOSE.
     */
    protected final AtomicBoolean closed;

    /**
     * Result of the last channel request: null while waiting, true after SUCCESS, false after
     * FAILURE.
     */
    protected Boolean requestSuccess;
    /** The peer's SSH_MSG_CHANNEL_CLOSE has arrived; {@link #closed} is set by the local close as well. */
    protected volatile boolean closeReceived;

    /**
     * Logger name, check messages, log and exception texts, filled once in the static block.
     */
    private static final String[] strings;

    public ChannelConnection(MessageConnection<Message> base, int localId, int remoteId,
                             long localWindowSize, int localMaxPacketSize, long remoteWindowSize, int remoteMaxPacketSize,
                             boolean closeConfirmationRequired) {
        Checks.checkNotNull(base);
        this.base = base;
        this.localId = localId;
        this.remoteId = remoteId;
        this.localWindow = new Window(localWindowSize);
        this.localWindowMinSize = localWindowSize / 3;
        Checks.checkAtLeast(localMaxPacketSize, 0L, strings[2]);
        this.localMaxPacketSize = localMaxPacketSize;

        this.remoteWindow = new Window(remoteWindowSize);
        Checks.checkAtLeast(remoteMaxPacketSize, 0L, strings[1]);
        this.remoteMaxPacketSize = remoteMaxPacketSize;
        this.closeConfirmationRequired = closeConfirmationRequired;

        oneByteReadingBuffer = new byte[1];
        readingBuffer = new ReadingBuffer();
        stderrReadingBuffer = new ReadingBuffer();

        oneByteWritingBuffer = new byte[1];

        receiveLock = new ReentrantLock();
        localWindowLock = new ReentrantLock();

        closed = new AtomicBoolean(false);

        this.logger = Logger.getLogger(strings[0]);
    }

    @Override
    public long creationTime() {
        return base.creationTime();
    }

    @Override
    public TransportAddress localAddress() {
        return base.localAddress();
    }

    @Override
    public TransportAddress remoteAddress() {
        return base.remoteAddress();
    }

    @Override
    public Map<Object, Object> attributes() {
        return base.attributes();
    }

    @Override
    public boolean closed() {
        return closed.get();
    }

    @Override
    public void close() {
        // Second and later calls return here, as does a close() after the peer's CLOSE was already
        // handled.
        if (closed.getAndSet(true)) {
            return;
        }
        // EOF goes before CLOSE; send failures are only logged, so close() never throws.
        sendSafe(new SshMsgChannelEof(remoteId));
        sendSafe(new SshMsgChannelClose(remoteId));
        if (closeConfirmationRequired) {
            awaitCloseConfirmation();
        }
    }

    @Override
    public int read() throws ConnectionException {
        int read = read(oneByteReadingBuffer, 0, 1);
        // Masks to 0..255 so that a data byte 0xFF is not mistaken for the end-of-stream value -1.
        return read == -1 ? read : oneByteReadingBuffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws ConnectionException {
        return readBuffer(readingBuffer, b, off, len);
    }

    @Override
    public int availableBytes() {
        return 0;
    }

    public int readStderr(byte[] b, int off, int len) throws ConnectionException {
        return readBuffer(stderrReadingBuffer, b, off, len);
    }

    @Override
    public void write(byte b) throws ConnectionException {
        oneByteWritingBuffer[0] = b;
        write(oneByteWritingBuffer, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws ConnectionException {
        int written;
        // sendData may send fewer bytes than asked, so it loops until all are sent; with a large
        // window and a 32768-byte packet limit, 70000 bytes go out as 32768, 32768 and 4464.
        while (len > 0) {
            written = sendData(b, off, len);
            off += written;
            len -= written;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void handle(SshMsgGlobalRequestUnknown message, Connection<Message> transport) {
        // A failure reply is sent only when the peer asked for a reply.
        if (message.wantReply) {
            sendSafe(new SshMsgRequestFailure());
        }
    }

    @Override
    public void handle(SshMsgChannelOpenUnknown message, Connection<Message> transport) {
        // Rejects every channel open from the peer, addressing the reply to the peer's sender
        // channel.
        sendSafe(new SshMsgChannelOpenFailure(message.senderChannel, ChannelOpenFailureReason.SSH_OPEN_UNKNOWN_CHANNEL_TYPE, strings[8], openFailureLanguage));
    }

    @Override
    public void handle(SshMsgChannelWindowAdjust message, Connection<Message> transport) {
        remoteWindow.increase(message.bytesToAdd);
    }

    @Override
    public void handle(SshMsgChannelData message, Connection<Message> transport) {
        localWindowLock.lock();
        try {
            long windowSize = localWindow.size();
            // Data is buffered only if it fits in the current window; otherwise it is dropped and
            // the window stays unchanged.
            if (windowSize > 0 && message.data.length <= windowSize && message.length <= windowSize) {
                readingBuffer.put(message.data);
                localWindow.decrease(message.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    @Override
    public void handle(SshMsgChannelExtendedData message, Connection<Message> transport) {
        // Only the stderr type is buffered; other extended data types are ignored and do not touch
        // the window.
        if (message.dataTypeCode != DataType.SSH_EXTENDED_DATA_STDERR.code) {
            return;
        }
        localWindowLock.lock();
        try {
            long windowSize = localWindow.size();
            if (windowSize > 0 && message.data.length <= windowSize) {
                stderrReadingBuffer.put(message.data);
                localWindow.decrease(message.data.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    @Override
    public void handle(SshMsgChannelEof message, Connection<Message> transport) {
        // After EOF, readers still drain any buffered bytes and then get -1.
        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    @Override
    public void handle(SshMsgChannelClose message, Connection<Message> transport) {
        // Set first so that the loop in awaitCloseConfirmation can stop.
        closeReceived = true;
        // Replies with CLOSE only if this side has not already sent its own.
        if (!closed.getAndSet(true)) {
            sendSafe(new SshMsgChannelClose(remoteId));
        }
        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    @Override
    public void handle(SshMsgChannelRequestUnknown message, Connection<Message> transport) {
        if (message.wantReply) {
            sendSafe(new SshMsgChannelFailure(message.recipientChannel));
        }
    }

    @Override
    public void handle(SshMsgChannelSuccess message, Connection<Message> transport) {
        requestSuccess = true;
    }

    @Override
    public void handle(SshMsgChannelFailure message, Connection<Message> transport) {
        requestSuccess = false;
    }

    @Override
    public String toString() {
        return base.toString();
    }

    /**
     * Loops: while the buffer is empty and open, it receives one message under receiveLock and
     * tries again, because that message may fill either buffer or neither. Once data is there or
     * the buffer is closed, it reads and then checks the window. Any exception goes to
     * processReadingError.
     */
    protected int readBuffer(ReadingBuffer buffer, byte[] b, int off, int len) throws ConnectionException {
        try {
            for (; ; ) {
                int bytes;
                if (buffer.empty() && !buffer.closed()) {
                    receiveLock.lock();
                    try {
                        // Checked again because another thread may have received the needed data
                        // while this one waited for the lock.
                        if (buffer.empty() && !buffer.closed()) {
                            receive();
                        }
                    } finally {
                        receiveLock.unlock();
                    }
                    continue;
                }
                bytes = buffer.read(b, off, len);
                // Consuming bytes may let the window be granted again.
                adjustLocalWindow();
                return bytes;
            }
        } catch (Exception e) {
            return processReadingError(e);
        }
    }

    protected void adjustLocalWindow() throws ConnectionException {
        localWindowLock.lock();
        try {
            if (localWindow.size() <= localWindowMinSize) {
                int buffers = readingBuffer.available() + stderrReadingBuffer.available();
                // Bytes still unread in either buffer are taken off the free space; with 20000
                // bytes of space and 5000 still buffered, the adjust grants 15000.
                long bytesToAdd = localWindow.space() - buffers;
                if (bytesToAdd > 0) {
                    // The window grows only after the adjust message was sent; if sending throws,
                    // the window stays as it was.
                    send(new SshMsgChannelWindowAdjust(remoteId, bytesToAdd));
                    localWindow.increase(bytesToAdd);
                }
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    protected int sendData(byte[] b, int off, int len) throws ConnectionException {
        // Waits until the window opens or the channel closes. tryLock lets this thread spin and
        // check again while another thread is receiving, rather than block on the lock.
        while (remoteWindow.size() == 0L && !closed.get()) {
            if (receiveLock.tryLock()) {
                try {
                    if (remoteWindow.size() == 0L && !closed.get()) {
                        receive();
                    }
                } finally {
                    receiveLock.unlock();
                }
            }
        }
        // Throws if the channel closed, even when the window has opened.
        assertNotClosed();

        // The chunk is the smallest of packet limit, window and request; with a window of 1000,
        // len 5000 and a limit of 32768, it sends 1000.
        int bytesToWrite = Math.min(remoteMaxPacketSize, (int) Math.min(remoteWindow.size(), len));
        send(new SshMsgChannelData(remoteId, b, off, bytesToWrite));
        remoteWindow.decrease(bytesToWrite);
        return bytesToWrite;
    }

    protected int processReadingError(Exception e) throws ConnectionException {
        // Once closed, any read error becomes end of stream (-1); before that, the error is
        // wrapped and thrown.
        if (!closed.get()) {
            throw ConnectionException.wrap(e);
        }
        return -1;
    }

    /**
     * When a reply is wanted, blocks for it, throws on FAILURE and then clears the result.
     */
    protected void processRequestResult(boolean wantReply) throws ConnectionException {
        if (wantReply) {
            awaitRequestResult();
            assertRequestSuccess();
            requestSuccess = null;
        }
    }

    protected void awaitRequestResult() throws ConnectionException {
        // Cleared before waiting so that the result of an earlier request is not taken for this
        // one.
        requestSuccess = null;
        while (requestSuccess == null) {
            receiveLock.lock();
            try {
                receive();
            } finally {
                receiveLock.unlock();
            }
        }
    }

    protected void awaitCloseConfirmation() {
        try {
            // Receives messages until the peer's CLOSE arrives; any error ends the wait and is
            // logged at FINE instead of being thrown.
            while (!closeReceived) {
                receiveLock.lock();
                try {
                    receive();
                } finally {
                    receiveLock.unlock();
                }
            }
        } catch (Exception e) {
            logCloseError(e);
        }
    }

    protected void assertNotClosed() throws ConnectionException {
        if (closed.get()) {
            throw new ConnectionException(strings[6]);
        }
    }

    protected void assertRequestSuccess() throws ConnectionException {
        if (requestSuccess != null && !requestSuccess) {
            throw new ConnectionException(strings[4]);
        }
    }

    protected void send(Message message) throws ConnectionException {
        base.write(message);
    }

    /**
     * Used where a send failure must not stop the caller; the error is logged at WARNING and then
     * dropped.
     */
    protected void sendSafe(Message message) {
        try {
            send(message);
        } catch (Exception e) {
            logErrorSendMessage(e);
        }
    }

    /**
     * Handles exactly one message per call. Read errors are thrown, while errors raised during
     * dispatch are logged as an unsupported message and then dropped.
     */
    protected void receive() throws ConnectionException {
        Message message = base.read();
        try {
            message.accept(this, (Connection<Message>) base);
        } catch (Exception e) {
            logUnsupportedMessage(message);
        }
    }

    protected void logErrorSendMessage(Throwable e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, strings[3], e);
        }
    }

    protected void logUnsupportedMessage(Message message) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, String.format(strings[5],
                    localAddress(), remoteAddress(), message));
        }
    }

    private void logCloseError(Throwable e) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[7], e);
        }
    }

    // Reverses the XOR encoding applied to the string literals
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five fixed values, chosen by its index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so that equal texts share one instance.
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads, so later code reads ready texts.
        openFailureLanguage = decode("");
        strings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

}
