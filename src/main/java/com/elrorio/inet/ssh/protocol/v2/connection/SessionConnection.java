/*
 * Client-side connection layer over a TransportConnection that keeps track of one channel at a
 * time. Reads go through receiveMessage, which dispatches messages whose handler interface this
 * class implements and hands every other message to the caller. Unknown global requests are
 * handled here and answered with a failure when the peer asks for a reply. Opening a channel is
 * refused while the previous one is still open; otherwise it writes the open request with this
 * connection's window and packet size. The next unhandled message must be an open confirmation,
 * which supplies the peer's channel id, window and packet size.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.channel.ConnectionException;

import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionConnection
        implements
        Connection,
        SshMsgGlobalRequestUnknown.Handler {

    public static boolean debug;

    private final TransportConnection transport;
    private final int window;
    private final int maxPacketSize;
    /**
     * Lets close() run the transport close only for the first caller, even across threads.
     */
    private final AtomicBoolean closed;
    private final Logger logger;
    /**
     * Holds the last channel id handed out; it starts at 0, so the first id is 1.
     */
    private int channelCounter;
    /**
     * Only the most recently opened channel is kept, and ensureChannelClosed checks it before each
     * new open.
     */
    private ChannelConnection channel;
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        int[] key = {13, 68, 101, 57, 26};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public SessionConnection(TransportConnection transport, int window, int maxPacketSize) {
        Checks.checkNotNull(transport);
        this.transport = transport;
        // Window and packet size must be at least 0; both are sent in every channel open this
        // connection makes.
        Checks.checkAtLeast(window, 0L, STRINGS[0]);
        this.window = window;
        Checks.checkAtLeast(maxPacketSize, 0L, STRINGS[2]);
        this.maxPacketSize = maxPacketSize;
        this.closed = new AtomicBoolean(false);
        this.logger = Logger.getLogger(STRINGS[1]);
    }

    @Override
    public long creationTime() {
        return transport.creationTime();
    }

    @Override
    public TransportAddress localAddress() {
        return transport.localAddress();
    }

    @Override
    public TransportAddress remoteAddress() {
        return transport.remoteAddress();
    }

    @Override
    public Map<Object, Object> attributes() {
        return transport.attributes();
    }

    @Override
    public boolean closed() {
        return closed.get();
    }

    @Override
    public void close() {
        // With debug off, getAndSet makes the first call close the transport and later calls do
        // nothing.
        if (debug || !closed.getAndSet(true)) {
            transport.close();
        }
    }

    public TransportConnection base() {
        return transport;
    }

    /**
     * @return the next message of the transport that this connection does not handle itself
     */
    @Override
    public Object read() throws ConnectionException {
        return receiveMessage();
    }

    @Override
    public void write(Object message) throws ConnectionException {
        // Arguments that are not a Message fail with ClassCastException.
        transport.write((Message) message);
    }

    public PublicKey hostKey() {
        return transport.session().hostKey;
    }

    @Override
    public void handle(SshMsgGlobalRequestUnknown message, Connection<Message> context) {
        if (message.wantReply) {
            // Nothing is sent when the peer did not ask for a reply.
            sendMessage(new SshMsgRequestFailure());
        }
    }

    public SessionChannelConnection openSessionChannel(boolean reply)
            throws ConnectionException {
        ensureChannelClosed();
        final int localChannelId = nextChannelId();
        transport.write(new SshMsgChannelOpenSession(localChannelId, window, maxPacketSize));
        // Messages this class handles that arrive before the answer are dispatched along the way,
        // so the response is the first message of any other kind.
        final Message response = receiveMessage();
        // An open failure, or any other message here, ends the open with ConnectionException and
        // leaves the channel field unchanged.
        checkConfirmation(response);
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) response;
        // Local window and packet size come from this connection; the peer's channel id, window
        // and packet size come from the confirmation.
        channel = new SessionChannelConnection(transport, localChannelId, confirmation.senderChannel,
                window, maxPacketSize, confirmation.initialWindowSize, confirmation.maxPacketSize, reply);
        return (SessionChannelConnection) channel;
    }

    public ChannelConnection openDirectTcpIpChannel(String destinationHost,
                                                    int destinationPort,
                                                    String originatorHost,
                                                    int originatorPort,
                                                    boolean reply)
            throws ConnectionException {
        ensureChannelClosed();
        final int localChannelId = nextChannelId();
        transport.write(new SshMsgChannelOpenDirectTcpIp(localChannelId, window, maxPacketSize,
                destinationHost, destinationPort, originatorHost, originatorPort));
        final Message response = receiveMessage();
        checkConfirmation(response);
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) response;
        channel = new ChannelConnection(transport, localChannelId, confirmation.senderChannel,
                window, maxPacketSize, confirmation.initialWindowSize, confirmation.maxPacketSize, reply);
        return channel;
    }

    @Override
    public String toString() {
        return transport.toString();
    }

    private void sendMessage(Message message) {
        try {
            // Failures are logged and swallowed, so a reply that cannot be written does not abort
            // the read that dispatched the handler.
            transport.write(message);
        } catch (Exception x) {
            logException(x);
        }
    }

    private Message receiveMessage() throws ConnectionException {
        while (true) {
            // A null result means the message was handled here, so the loop reads again.
            Message message = readAndDispatch();
            while (message != null) {
                if (!debug) {
                    return message;
                }
            }
        }
    }

    private Message readAndDispatch() throws ConnectionException {
        Message message = transport.read();
        if (debug || canHandle(message)) {
            dispatch(message);
            return null;
        } else {
            return message;
        }
    }

    private boolean canHandle(Message message) {
        // True when this class implements the handler interface the message names. For example, an
        // unknown global request matches because this class implements
        // SshMsgGlobalRequestUnknown.Handler.
        return message.handlerClass().isAssignableFrom(this.getClass());
    }

    private void dispatch(Message message) {
        try {
            // The transport is passed as the handler's context.
            message.accept(this, transport);
        } catch (Exception x) {
            // A handler failure is only logged, so one bad message does not stop receiveMessage.
            logDispatchFailure(message);
        }
    }

    private void ensureChannelClosed() throws ConnectionException {
        // A null channel means none has been opened yet; an existing one must be closed before
        // another can be opened.
        if (debug || channel != null) {
            if (!channel.closed()) {
                throw new ConnectionException(STRINGS[3]);
            }
        }
    }

    private int nextChannelId() {
        int channelId = channelCounter;
        if (!debug) {
            // Wraps before incrementing: at MAX_VALUE the counter resets to 0 and the next id is
            // 1, so ids run 1 to MAX_VALUE and never go negative.
            if (channelCounter == Integer.MAX_VALUE) {
                channelCounter = 0;
            }
            channelId = ++channelCounter;
        }
        return channelId;
    }

    private void checkConfirmation(Message response)
            throws ConnectionException {
        if (!(response instanceof SshMsgChannelOpenConfirmation)) {
            throw new ConnectionException(STRINGS[6]);
        }
    }

    private void logException(Throwable t) {
        // Checking the level first skips building the log record when warnings are disabled.
        if (debug || logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, STRINGS[4], t);
        }
    }

    private void logDispatchFailure(Message message) {
        // The level check also avoids the String.format call when warnings are disabled.
        if (debug || logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, String.format(STRINGS[5],
                    localAddress(), remoteAddress(), message));
        }
    }

}
