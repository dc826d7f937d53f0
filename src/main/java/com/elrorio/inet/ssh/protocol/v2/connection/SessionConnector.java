/*
 * Turns a raw transport connection into an authenticated SSH session in a fixed order. It
 * exchanges identification strings as text lines, switches the channel to the binary packet codec
 * and runs the key exchange. It then requests the user-authentication service, authenticates for
 * the connection service and wraps the result in a SessionConnection. Every step blocks on the
 * channel, so connect returns only once the session is ready or has failed. Each connect builds a
 * fresh message codec, so entries added during one session's authentication do not reach another
 * session.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.marshaling.*;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.messages.*;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Checks;
import com.elrorio.util.network.channel.BlockingChannel;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnectionWrapper;
import com.elrorio.util.network.transport.TransportConnector;

import java.util.logging.Logger;

/**
 * Opens an SSH session: the identification strings (RFC 4253 section 4.2), the key exchange, the
 * "ssh-userauth" service and the client's authentication for the "ssh-connection" service.
 */
public class SessionConnector implements TransportConnector<SessionConnection> {

    /**
     * The first service is requested right after the key exchange; the second is the one the
     * client authenticates for.
     */
    public static final String USERAUTH_SERVICE = "ssh-userauth";
    public static final String CONNECTION_SERVICE = "ssh-connection";

    private final TransportConnector<? extends TransportConnection2> connector;
    private final IdentificationString identificationString;
    private final ClientKeyExchangeFactory keyExchangeFactory;
    private final EncryptionFactory encryptionFactory;
    private final MacFactory macFactory;
    private final CompressionFactory compressionFactory;
    private final HostKeyVerificationService hostKeyVerifier;
    private final ClientAuthentication authentication;
    private final int initialWindowSize;
    private final int maxPacketSize;
    private final Logger logger;

    /**
     * @return a codec for the messages of the transport and connection layers (RFC 4253, RFC 4254); the key
     * exchange and the authentication add theirs when they run. Global requests, channel types and channel
     * requests that have no codec here are read as their Unknown messages.
     */
    public static MessageCodec defaultMessageCodec() {
        // Built anew on each call because the key exchange and the authentication add entries to
        // it. Each entry pairs a message number with a codec and the message classes tied to it;
        // entries 90 and 98 choose a sub-codec by the channel type or request name inside the
        // message, and entry 80 lists no classes.
        return new MessageCodec(
                new MessageCodec.Entry(1, new SshMsgDisconnectCodec(), SshMsgDisconnect.class),
                new MessageCodec.Entry(2, new SshMsgIgnoreCodec(), SshMsgIgnore.class),
                new MessageCodec.Entry(4, new SshMsgDebugCodec(), SshMsgDebug.class),
                new MessageCodec.Entry(5, new SshMsgServiceRequestCodec(), SshMsgServiceRequest.class),
                new MessageCodec.Entry(6, new SshMsgServiceAcceptCodec(), SshMsgServiceAccept.class),
                new MessageCodec.Entry(20, new SshMsgKexInitCodec(), SshMsgKexInit.class),
                new MessageCodec.Entry(21, new SshMsgNewKeysCodec(), SshMsgNewKeys.class),
                new MessageCodec.Entry(80, new SshMsgGlobalRequestCodec()),
                new MessageCodec.Entry(82, new SshMsgRequestFailureCodec(), SshMsgRequestFailure.class),
                new MessageCodec.Entry(90, new SshMsgChannelOpenCodec(
                        new SshMsgChannelOpenCodec.Entry("session", new SshMsgChannelOpenSessionCodec(), SshMsgChannelOpenSession.class),
                        new SshMsgChannelOpenCodec.Entry("direct-tcpip", new SshMsgChannelOpenDirectTcpIpCodec(), SshMsgChannelOpenDirectTcpIp.class)),
                        SshMsgChannelOpenSession.class, SshMsgChannelOpenDirectTcpIp.class),
                new MessageCodec.Entry(91, new SshMsgChannelOpenConfirmationCodec(), SshMsgChannelOpenConfirmation.class),
                new MessageCodec.Entry(92, new SshMsgChannelOpenFailureCodec(), SshMsgChannelOpenFailure.class),
                new MessageCodec.Entry(93, new SshMsgChannelWindowAdjustCodec(), SshMsgChannelWindowAdjust.class),
                new MessageCodec.Entry(94, new SshMsgChannelDataCodec(), SshMsgChannelData.class),
                new MessageCodec.Entry(95, new SshMsgChannelExtendedDataCodec(), SshMsgChannelExtendedData.class),
                new MessageCodec.Entry(96, new SshMsgChannelEofCodec(), SshMsgChannelEof.class),
                new MessageCodec.Entry(97, new SshMsgChannelCloseCodec(), SshMsgChannelClose.class),
                new MessageCodec.Entry(98, new SshMsgChannelRequestCodec(
                        new SshMsgChannelRequestCodec.Entry("pty-req", new SshMsgChannelRequestPtyReqCodec(), SshMsgChannelRequestPtyReq.class),
                        new SshMsgChannelRequestCodec.Entry("env", new SshMsgChannelRequestEnvCodec(), SshMsgChannelRequestEnv.class),
                        new SshMsgChannelRequestCodec.Entry("shell", new SshMsgChannelRequestShellCodec(), SshMsgChannelRequestShell.class),
                        new SshMsgChannelRequestCodec.Entry("exec", new SshMsgChannelRequestExecCodec(), SshMsgChannelRequestExec.class),
                        new SshMsgChannelRequestCodec.Entry("subsystem", new SshMsgChannelRequestSubsystemCodec(), SshMsgChannelRequestSubsystem.class),
                        new SshMsgChannelRequestCodec.Entry("window-change", new SshMsgChannelRequestWindowChangeCodec(), SshMsgChannelRequestWindowChange.class),
                        new SshMsgChannelRequestCodec.Entry("signal", new SshMsgChannelRequestSignalCodec(), SshMsgChannelRequestSignal.class),
                        new SshMsgChannelRequestCodec.Entry("break", new SshMsgChannelRequestBreakCodec(), SshMsgChannelRequestBreak.class),
                        new SshMsgChannelRequestCodec.Entry("exit-status", new SshMsgChannelRequestExitStatusCodec(), SshMsgChannelRequestExitStatus.class)),
                        SshMsgChannelRequestPtyReq.class, SshMsgChannelRequestEnv.class, SshMsgChannelRequestShell.class,
                        SshMsgChannelRequestExec.class, SshMsgChannelRequestSubsystem.class, SshMsgChannelRequestWindowChange.class,
                        SshMsgChannelRequestSignal.class, SshMsgChannelRequestBreak.class, SshMsgChannelRequestExitStatus.class),
                new MessageCodec.Entry(99, new SshMsgChannelSuccessCodec(), SshMsgChannelSuccess.class),
                new MessageCodec.Entry(100, new SshMsgChannelFailureCodec(), SshMsgChannelFailure.class));
    }

    public SessionConnector(TransportConnector<? extends TransportConnection2> connector, IdentificationString identificationString,
                            ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory, MacFactory macFactory,
                            CompressionFactory compressionFactory, HostKeyVerificationService hostKeyVerifier,
                            ClientAuthentication authentication, int initialWindowSize, int maxPacketSize, Logger logger) {
        Checks.checkNotNull(connector);
        this.connector = connector;
        Checks.checkNotNull(identificationString);
        this.identificationString = identificationString;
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
        Checks.checkNotNull(authentication);
        this.authentication = authentication;
        // The window and packet sizes are not checked here and are passed as given to each
        // SessionConnection.
        this.initialWindowSize = initialWindowSize;
        this.maxPacketSize = maxPacketSize;
        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    @Override
    public SessionConnection connect() throws ConnectionException {
        // Each call opens its own underlying connection, and the catch below closes it if any
        // later step throws.
        TransportConnection2 raw = connector.connect();
        try {
            // Identification strings are text lines, not packets, so the channel starts with a
            // codec made for them.
            BlockingChannel<Message> channel = new TransportConnectionWrapper<Message>(raw, new IdentificationStringCodec());
            channel.write(identificationString);
            // Blocks until the server's line arrives; any other message type fails the cast, and
            // the catch then closes the connection.
            IdentificationString serverIdentification = (IdentificationString) channel.read();
            // The session keeps the codec and both identification strings, which the exchange hash
            // of RFC 4253 covers, so the strings must be exactly those sent and received.
            ClientSession session = new ClientSession(defaultMessageCodec(), identificationString, serverIdentification);
            // From here on the channel reads and writes binary packets through the session's
            // codec; this switch has to happen before exchangeKeys.
            channel.setCodec(session.packetCodec);
            TransportConnection transport = new TransportConnection(channel, session, keyExchangeFactory, encryptionFactory,
                    macFactory, compressionFactory, hostKeyVerifier, logger);
            transport.exchangeKeys();
            transport.write(new SshMsgServiceRequest(USERAUTH_SERVICE));
            // Any reply other than SSH_MSG_SERVICE_ACCEPT ends the attempt, including a disconnect
            // message.
            if (!(transport.read() instanceof SshMsgServiceAccept)) {
                throw new ConnectionException("Service not accepted: " + USERAUTH_SERVICE);
            }
            // The authentication uses the same transport, and any exception it throws is wrapped
            // below after the connection is closed.
            authentication.applyTo(transport, CONNECTION_SERVICE);
            return new SessionConnection(transport, initialWindowSize, maxPacketSize);
        } catch (Exception e) {
            // The raw connection is closed on every failure path, including a failed
            // authentication, and the exception is then rethrown through ConnectionException.wrap.
            raw.close();
            throw ConnectionException.wrap(e);
        }
    }

    @Override
    public String toString() {
        // Only the connector and the authentication appear here; PasswordClientAuthentication's
        // toString leaves out its password.
        return "SessionConnector{connector=" + connector + ", authentication=" + authentication + '}';
    }
}
