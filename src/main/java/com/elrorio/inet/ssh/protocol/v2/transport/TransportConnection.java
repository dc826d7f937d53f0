/*
 * Wraps a message connection and consumes SSH transport messages itself, so callers of read see
 * only the rest. receive reads from the wrapped connection and sends to the matching handle method
 * any message whose handler interface this class implements. For those messages it returns null,
 * or it throws the stored failure if handling closed the connection. A server KEXINIT runs a full
 * key exchange while holding writeLock, and exchangeKeys starts one and pumps receive until the
 * handler clears the two exchange flags. Every outgoing message goes through sendMessage under
 * sendLock.
 */
package com.elrorio.inet.ssh.protocol.v2.transport;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Algorithms;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.messages.DisconnectReason;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.KeyExchangeResult;
import com.elrorio.util.Checks;
import com.elrorio.util.Clock;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.connection.TransportException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around SSH transport protocol connection. The main purpose of {@link TransportConnection} is to hide
 * underlying SSH transport layer details and handle basic SSH messages to allow user to perform complex usages without
 * dealing with complex SSH protocol (such as key re-exchange or encoding messages).
 *
 * Key re-exchange can be performed by user's request via {@link #exchangeKeys()} method.
 */
public class TransportConnection implements Connection<Message>, SshMsgDisconnect.Handler, SshMsgIgnore.Handler,
        SshMsgDebug.Handler, SshMsgKexInit.Handler {

    /**
     * Passed as the third argument of every disconnect message that disconnect builds.
     */
    private static final String disconnectDescription = decode("");
    // encoded text constants, decoded when the class is loaded
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Empty list sent for the last two name-lists of each client KEXINIT.
     */
    private static final List<String> noAlgorithms = Collections.emptyList();
    /**
     * Host key algorithms offered in every client KEXINIT, RSA first and then DSA.
     */
    private static final List<String> hostKeyAlgorithms = Arrays.asList(KeyType.RSA.name, KeyType.DSA.name);

    private final Connection<Message> connection;
    private final ClientSession session;
    private final ClientKeyExchangeFactory keyExchangeFactory;
    private final EncryptionFactory encryptionFactory;
    private final MacFactory macFactory;
    private final CompressionFactory compressionFactory;
    private final HostKeyVerificationService hostKeyVerifier;

    /**
     * Guards each single write to the wrapped connection. debug, ignore and disconnect take only
     * this lock, so their sends never interleave with another send, even during a key exchange.
     */
    private final Lock sendLock;
    /**
     * Held by write, exchangeKeys and the KEXINIT handler. Because it is reentrant, the handler
     * can lock it again when exchangeKeys' receive loop dispatches a KEXINIT on the same thread.
     */
    private final Lock writeLock;
    /**
     * Makes close run only once and is the only state closed reports, whatever the state of the
     * wrapped connection.
     */
    private final AtomicBoolean closedFlag;
    private final Logger logger;

    /**
     * Set after exchangeKeys sends the client KEXINIT. It tells the handler not to send a second
     * one and keeps exchangeKeys looping until the server's KEXINIT arrives.
     */
    private boolean keyExchangeRequested;
    /**
     * True from the handling of a server KEXINIT until both directions use the new algorithms. A
     * KEXINIT arriving in that window is treated as a protocol error.
     */
    private boolean keyExchanging;
    /**
     * Set from Clock.now() after each completed exchange, and null until the first one.
     */
    private Long lastKeyExchange;
    /**
     * Exception recorded by the KEXINIT handler. receive rethrows it, wrapped, once the connection
     * is closed.
     */
    private Exception failure;

    // ctor -----------------------------------------------------------------------------------------------------------

    public TransportConnection(Connection<Message> connection, ClientSession session, ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory, MacFactory macFactory, CompressionFactory compressionFactory, HostKeyVerificationService hostKeyVerifier, Logger logger) {
        // Every dependency is checked before it is stored, and the locks and closed flag are new
        // for each instance.
        Checks.checkNotNull(connection);
        this.connection = connection;

        Checks.checkNotNull(session);
        this.session = session;

        Checks.checkNotNull(keyExchangeFactory);
        this.keyExchangeFactory = keyExchangeFactory;

        Checks.checkNotNull(encryptionFactory);
        this.encryptionFactory = encryptionFactory;

        Checks.checkNotNull(macFactory);
        this.macFactory = macFactory;

        Checks.checkNotNull(compressionFactory);
        this.compressionFactory = compressionFactory;

        Checks.checkNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;

        sendLock = new ReentrantLock();
        writeLock = new ReentrantLock();
        closedFlag = new AtomicBoolean(false);

        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    // Connection -----------------------------------------------------------------------------------------------------

    /* inherit doc */
    @Override
    public long creationTime() {
        return connection.creationTime();
    }

    /* inherit doc */
    @Override
    public TransportAddress localAddress() {
        return connection.localAddress();
    }

    /* inherit doc */
    @Override
    public TransportAddress remoteAddress() {
        return connection.remoteAddress();
    }

    /* inherit doc */
    @Override
    public Map<Object, Object> attributes() {
        return connection.attributes();
    }

    /* inherit doc */
    @Override
    public boolean closed() {
        return closedFlag.get();
    }

    /* inherit doc */
    @Override
    public void close() {
        // getAndSet lets only the first caller close the wrapped connection; any later call
        // returns at once.
        if (closedFlag.getAndSet(true)) {
            return;
        }

        connection.close();
    }

    /* inherit doc */
    @Override
    public Message read() throws TransportException {
        // receive returns null for each message this class handled itself, for example ignore,
        // debug or KEXINIT, so the loop goes on until a message for the caller arrives.
        while (true) {
            Message message = receive();
            if (message != null) {
                return message;
            }
        }
    }

    /* inherit doc */
    @Override
    public void write(Message message) throws TransportException {
        // While a key exchange holds writeLock, this call waits, so application messages cannot be
        // sent between the KEXINIT and the switch to new algorithms.
        writeLock.lock();
        try {
            sendMessage(message);
        } finally {
            writeLock.unlock();
        }
    }

    // message handlers -----------------------------------------------------------------------------------------------

    /* inherit doc */
    @Override
    public void handle(SshMsgDisconnect disconnect, Connection<Message> callback) {
        // A disconnect from the peer closes this side without a reply. Because failure stays null,
        // receive then returns null rather than throwing.
        close();
    }

    /* inherit doc */
    @Override
    public void handle(SshMsgIgnore ignore, Connection<Message> callback) {
    }

    /* inherit doc */
    @Override
    public void handle(SshMsgDebug debug, Connection<Message> callback) {
    }

    /* inherit doc */
    @Override
    public void handle(SshMsgKexInit serverKexInitMessage, Connection<Message> callback) {
        writeLock.lock();
        try {
            // A second KEXINIT during an exchange throws ProtocolException, which ends in a
            // protocol-error disconnect below.
            checkNotKeyExchanging();

            // The session keeps the server KEXINIT next to the client one that sendKexInit stores,
            // before algorithms are negotiated.
            session.serverKexInitMessage = serverKexInitMessage;

            // When the server started the exchange, the client answers with its own KEXINIT. When
            // exchangeKeys already sent one, sending another would duplicate it.
            if (!keyExchangeRequested) {
                sendKexInit();
            }

            keyExchangeRequested = false;
            keyExchanging = true;

            session.initAlgorithms();
            logAlgorithms();

            // The exchange is picked by the negotiated name and uses this connection for its own
            // round trips, so its reads also pass through receive.
            KeyExchangeResult result = keyExchangeFactory
                    .keyExchangeFor(session.algorithms.keyExchange)
                    .exchangeKeys(this, session, hostKeyVerifier);

            // NEWKEYS is sent under the old algorithms, before the writing side switches.
            sendMessage(new SshMsgNewKeys());

            session.hostKey = result.hostKey;
            // The session id must be set first, because both apply methods derive keys from
            // session.sessionId.
            session.initSessionId(result.exchangeHash);

            applyWritingAlgorithms(result);
            // The peer's NEWKEYS is read with the old reading algorithms, and only then does that
            // side switch. Any other message fails the cast, and the generic catch handles that.
            SshMsgNewKeys newKeys = (SshMsgNewKeys) read();
            applyReadingAlgorithms(result);

            keyExchanging = false;

            // Recorded only after both directions use the new keys.
            lastKeyExchange = Clock.now();

        } catch (ProtocolException e) {
            // Every catch branch records failure and then disconnects. That closes the connection,
            // so the receive that dispatched this KEXINIT throws failure to its caller. This
            // branch, unlike the two below, logs nothing.
            failure = e;
            disconnect(DisconnectReason.PROTOCOL_ERROR, STRINGS[8]);

        } catch (Algorithms.CommonAlgorithmsNotFoundException e) {
            logError(e);
            failure = e;
            disconnect(DisconnectReason.KEY_EXCHANGE_FAILED, STRINGS[9]);

        } catch (Exception e) {
            logError(e);
            failure = e;
            disconnect(DisconnectReason.BY_APPLICATION, STRINGS[7]);

        } finally {
            writeLock.unlock();
        }
    }

    // public ---------------------------------------------------------------------------------------------------------

    /**
     * @return Underlying transport connection
     */
    public Connection<Message> base() {
        return connection;
    }

    /**
     * Re-exchange keys. Re-exchange start is performed asynchronously via sending <code>SSH_MSG_KEXINIT</code> message.
     * When this method returns, key exchange process has completed. If error arises during key exchange, exception is
     * thrown from this method.
     *
     * @throws TransportException when key re-exchange fails
     */
    public void exchangeKeys() throws TransportException {
        writeLock.lock();

        try {
            // KEXINIT is sent before the flag is set. The loop then pumps receive so that the
            // server's reply reaches the handler. Any message not handled here is dropped by the
            // loop, and a failed exchange leaves this method as the TransportException thrown by
            // receive.
            sendKexInit();
            keyExchangeRequested = true;

            while (keyExchangeRequested || keyExchanging) {
                receive();
            }

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Send debug message to peer.
     *
     * @param alwaysDisplay flag to display the debug message
     * @param message debug message
     * @param language debug message language
     * @throws TransportException if sending message fails
     */
    public void debug(boolean alwaysDisplay, String message, String language) throws TransportException {
        // Takes only sendLock, not writeLock, so it can go out during a key exchange; the same
        // holds for ignore.
        sendMessage(new SshMsgDebug(alwaysDisplay, message, language));
    }

    /**
     * Send ignore message with given data to peer.
     *
     * @param bytes data of the ignore message
     * @throws TransportException if sending message fails
     */
    public void ignore(byte[] bytes) throws TransportException {
        sendMessage(new SshMsgIgnore(bytes));
    }

    /**
     * Disconnect from peer. This call will close connection even if sending disconnect message fails.
     *
     * @param reason disconnect reason
     * @param description disconnect description
     */
    public void disconnect(DisconnectReason reason, String description) {
        try {
            // A failed send is only logged, and the finally block always closes the connection.
            sendMessage(new SshMsgDisconnect(reason, description, disconnectDescription));

        } catch (TransportException e) {
            logFailure(e);

        } finally {
            close();
        }
    }

    /**
     * @return current session
     */
    public ClientSession session() {
        return session;
    }

    /**
     * Number of bytes read to this point.
     * @return number of bytes read
     */
    public long readBytes() {
        // This counter and the three below come from the session's current packet codec.
        return session.packetCodec.readBytes();
    }

    /**
     * Number of bytes sent.
     * @return number of bytes sent
     */
    public long writtenBytes() {
        return session.packetCodec.writtenBytes();
    }

    /**
     * Number of messages read.
     * @return number of messages read.
     */
    public long readMessages() {
        return session.packetCodec.readMessages();
    }

    /**
     * Number of messages sent.
     * @return number of messages sent
     */
    public long writtenMessages() {
        return session.packetCodec.writtenMessages();
    }

    /**
     * @return date of last key exchange, or null if keys were not exchanged yet
     */
    public Long lastKeyExchangeDate() {
        return lastKeyExchange;
    }

    /* inherit doc */
    @Override
    public String toString() {
        return connection.toString();
    }

    // private --------------------------------------------------------------------------------------------------------

    private void sendMessage(Message message) throws TransportException {
        // The message is logged before the write, so it appears in the log even when the write
        // fails. ConnectionException is rethrown as TransportException.
        sendLock.lock();
        try {
            logSent(message);
            connection.write(message);
        } catch (ConnectionException e) {
            throw TransportException.wrap(e);
        } finally {
            sendLock.unlock();
        }
    }

    private Message receive() throws TransportException {
        Message message;
        try {
            message = connection.read();
        } catch (ConnectionException e) {
            throw TransportException.wrap(e);
        }
        // Every received message is logged, including the ones handled here.
        logReceived(message);

        // A handled message yields null. The only exception is when handling closed the connection
        // with a recorded failure; then that failure is thrown.
        if (isHandledLocally(message)) {
            dispatch(message);
            if (closed()) {
                if (failure == null) {
                    return null;
                }
                throw TransportException.wrap(failure);
            }
            return null;
        }

        return message;
    }

    private void sendKexInit() throws TransportException {
        List<String> keyExchanges = keyExchangeFactory.keyExchanges();
        List<String> encryptions = encryptionFactory.encryptions();
        List<String> macs = macFactory.macs();
        List<String> compressions = compressionFactory.compressions();
        // The lists come from the factories, and the same list is offered for both directions. The
        // message is stored in the session for negotiation as well as sent.
        session.clientKexInitMessage = SshMsgKexInit.messageFor(keyExchanges, hostKeyAlgorithms, encryptions, encryptions, macs, macs, compressions, compressions, noAlgorithms, noAlgorithms);
        sendMessage(session.clientKexInitMessage);
    }

    private boolean isHandledLocally(Message message) {
        // The test uses the runtime class, so a subclass that implements more handler interfaces
        // would also consume those messages here.
        return message.handlerClass().isAssignableFrom(getClass());
    }

    private void dispatch(Message message) throws TransportException {
        try {
            // accept calls the matching handle method with the wrapped connection as its callback.
            // Any exception it throws is logged and rethrown as TransportException.
            message.accept(this, connection);
        } catch (Exception e) {
            logWriteFailure(message);
            throw new TransportException(STRINGS[6], e);
        }
    }

    private void applyReadingAlgorithms(KeyExchangeResult result) throws Exception {
        // Keys come from the exchange result and the session id. This side uses the
        // server-to-client names in decryption and decompression mode, mirroring
        // applyWritingAlgorithms.
        KeyFactory keyFactory = result.asKeyFactory(session.sessionId);
        Encryption encryption = encryptionFactory.serverToClientEncryptionFor(session.algorithms.encryptionServerToClient, keyFactory, EncryptionFactory.Mode.DECRYPTION);
        Mac mac = macFactory.serverToClientMacFor(session.algorithms.macServerToClient, keyFactory);
        Compression compression = compressionFactory.serverToClientCompressionFor(session.algorithms.compressionServerToClient, CompressionFactory.Mode.DECOMPRESSION);
        session.readingAlgorithms(encryption, mac, compression);
    }

    private void applyWritingAlgorithms(KeyExchangeResult result) throws Exception {
        KeyFactory keyFactory = result.asKeyFactory(session.sessionId);
        Encryption encryption = encryptionFactory.clientToServerEncryptionFor(session.algorithms.encryptionClientToServer, keyFactory, EncryptionFactory.Mode.ENCRYPTION);
        Mac mac = macFactory.clientToServerMacFor(session.algorithms.macClientToServer, keyFactory);
        Compression compression = compressionFactory.clientToServerCompressionFor(session.algorithms.compressionClientToServer, CompressionFactory.Mode.COMPRESSION);
        session.writingAlgorithms(encryption, mac, compression);
    }

    /**
     * Throws the private ProtocolException so that the KEXINIT handler can pick a protocol-error
     * disconnect for this case.
     */
    private void checkNotKeyExchanging() throws ProtocolException {
        if (keyExchanging) {
            throw new ProtocolException();
        }
    }

    private void logReceived(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(STRINGS[4], localAddress(), remoteAddress(), message));
        }
    }

    private void logWriteFailure(Message message) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, String.format(STRINGS[0], localAddress(), remoteAddress(), message));
        }
    }

    private void logSent(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(STRINGS[1], localAddress(), remoteAddress(), message));
        }
    }

    private void logFailure(Throwable e) {
        if (logger.isLoggable(Level.WARNING)) {
            // No warning is logged when the wrapped connection is already closed, for example when
            // disconnect runs after the peer dropped the link.
            if (connection.closed()) {
                return;
            }

            logger.log(Level.WARNING, STRINGS[2], e);
        }
    }

    private void logAlgorithms() {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(STRINGS[5], connection.localAddress(), connection.remoteAddress(), session.algorithms));
        }
    }

    private void logError(Throwable e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, STRINGS[3], e);
        }
    }

    /**
     * Uses the same five-key XOR scheme as the prompt class, with different keys. Index 3 gives 3
     * % 5 = 3 and key 33.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // inner classes --------------------------------------------------------------------------------------------------

    private static class ProtocolException extends Exception {

    }
}
