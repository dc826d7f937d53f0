/*
 * Runs an embedded SSH server on an ephemeral loopback port with fresh RSA host and user keys.
 * connect walks a client through the protocol by hand: identification lines, KEXINIT, a
 * fixed-group or group-exchange Diffie-Hellman exchange, the check of the signature on the
 * exchange hash, NEWKEYS, switching PacketCodec to AES-CTR with HMAC-SHA256, and one
 * authentication method. It returns the authenticated BlockingChannel, on which the channel tests
 * open session channel 1, run a command through SessionChannelConnection and check its output,
 * close and exit status. The MessageCodec is shared state: each exchange and each authentication
 * branch adds its entries before the matching messages arrive. Other tests check the group bounds
 * and that ComponentClientAuthentication built with no arguments refuses.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.digest.MessageDigestAdapter;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.PacketCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.*;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.*;
import com.elrorio.inet.ssh.protocol.v2.authentication.AuthenticationMessages;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordPublicKeyAuthenticationMessages;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestKeyboardInteractiveCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.channel.BlockingChannel;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.helpers.AbstractConnectionService;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against Apache MINA SSHD on 127.0.0.1: the key exchanges through the project's codecs and key exchange arithmetic,
 * the new keys through the packet codec's cipher and MAC, the password, public key and keyboard-interactive
 * authentications, and a command on a session channel. The identification lines, the exchange hash and the
 * signature of the public key request are put together here: the classes that do it stop on emptied strings
 * (IdentificationString's version check, the format of IdentificationStringCodec, the "DH" and hash names of the key
 * exchanges, the method names of the authentication registries and of SignatureService).
 */
class DiffieHellmanKeyExchangeTest {

    /**
     * Sent followed by CR LF but hashed without them, as RFC 4253 defines V_C.
     */
    private static final byte[] CLIENT_ID = "SSH-2.0-ElrorioTest".getBytes(StandardCharsets.US_ASCII);
    private static SshServer server;
    /**
     * The server signs exchange hashes with this key; connect checks that the replies carry its
     * public half and verifies the signatures with it.
     */
    private static KeyPair hostKey;
    /**
     * The only key the public key authenticator accepts, and only for the one user name it checks.
     */
    private static KeyPair userKey;

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; both key pairs come from this one generator.
        generator.initialize(2048);
        hostKey = generator.generateKeyPair();
        userKey = generator.generateKeyPair();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 makes the server bind a free port; connect reads the bound port with getPort
        // after start.
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Only these three key exchanges are offered, one per parameterized method; DH2KEX turns
        // each into a server-side factory.
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1, BuiltinDHFactories.dhgex256), ServerBuilder.DH2KEX));
        // Only "ssh-rsa" signatures, which are RSA with SHA-1, so connect's SHA1withRSA verifier
        // and its cast to RsaSignature hold.
        server.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
        // Exec requests run as real processes, such as "true" and "echo hello" below.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setPublickeyAuthenticator((username, key, session) -> "joe".equals(username) && key.equals(userKey.getPublic()));
        // Prompts for a password; connect answers with the password that the password
        // authenticator accepts.
        server.setKeyboardInteractiveAuthenticator(DefaultKeyboardInteractiveAuthenticator.INSTANCE);
        server.setPasswordAuthenticator((username, password, session) -> "joe".equals(username) && "secret".equals(password));
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    void publicValuesOutsideTheGroupAreRefused() {
        DiffieHellmanClientKeyExchange exchange = DiffieHellmanClientKeyExchange.group14(false, (String) null);
        BigInteger p = DiffieHellmanGroup.GROUP_14.p;
        // 1 and p-1 are refused, while 2, the smallest value above 1, passes.
        assertFalse(exchange.publicKeyValid(BigInteger.ONE));
        assertFalse(exchange.publicKeyValid(p.subtract(BigInteger.ONE)));
        assertTrue(exchange.publicKeyValid(BigInteger.valueOf(2)));
        // The fixed groups have 2048-, 1024- and 8192-bit primes.
        assertEquals(2048, p.bitLength());
        assertEquals(1024, DiffieHellmanGroup.GROUP_1.p.bitLength());
        assertEquals(8192, DiffieHellmanGroup.GROUP_18.p.bitLength());

        // a peer's value of 1 or p-1 would make the shared secret known to anyone
        BigInteger x = BigInteger.valueOf(12345);
        // x is an arbitrary private exponent; computeSharedSecret must refuse the bad peer value
        // itself, not rely on publicKeyValid having been called.
        assertThrows(Exception.class, () -> exchange.computeSharedSecret(x, BigInteger.ONE));
        // The group-exchange variant takes p as a third argument, because the server chooses the
        // group.
        assertThrows(Exception.class, () -> DiffieHellmanGroupClientKeyExchange.defaultExchange("SHA-1", false, (String) null)
                .computeSharedSecret(x, p.subtract(BigInteger.ONE), p));
    }

    @ParameterizedTest
    @ValueSource(strings = {"diffie-hellman-group14-sha1", "diffie-hellman-group1-sha1", "diffie-hellman-group-exchange-sha256"})
    void keysAreExchangedWithThePeer(String method) throws Exception {
        // Any failure in the exchange, the signature check, the new keys or the password
        // authentication fails the test inside connect.
        connect(method, "password").close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"publickey", "keyboard-interactive"})
    void keyPairAndKeyboardInteractiveAuthenticationsAreAccepted(String authentication) throws Exception {
        connect("diffie-hellman-group14-sha1", authentication).close();
    }

    @Test
    void noAuthenticationLeftIsRefusedAsInvalidCredentials() {
        // No message has to be sent for this refusal, so a null transport is enough.
        assertThrows(ClientAuthentication.InvalidCredentialsException.class,
                () -> new ComponentClientAuthentication().applyTo(null, SessionConnector.CONNECTION_SERVICE));
    }

    @Test
    void aChannelThatThePeerClosesFirstIsClosedInReply() throws Exception {
        BlockingChannel<Message> transport = connect("diffie-hellman-group14-sha1", "password");
        // Local channel 1 with a 2097152-byte window and 32768-byte packets; the same numbers go
        // to SessionChannelConnection below.
        transport.write(new SshMsgChannelOpenSession(1, 2097152, 32768));
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) transport.read();
        // The peer's sender channel becomes the remote id, and its window and packet size bound
        // what may be sent to it.
        SessionChannelConnection channel = new SessionChannelConnection(transport, 1, confirmation.senderChannel, 2097152, 32768,
                confirmation.initialWindowSize, confirmation.maxPacketSize, true);
        // "true" exits at once, so the peer sends its EOF, exit status and close without being
        // asked.
        channel.exec("true", true);
        // the peer's messages up to its close, handed to the channel as its receive() does
        for (Message message = null; !(message instanceof SshMsgChannelClose); ) {
            message = transport.read();
            // accept hands each message to the channel; the loop ends after the close has been
            // handed over.
            message.accept(channel, transport);
        }
        // close must now send the reply close, which is what the polling below looks for on the
        // server.
        channel.close();
        // The server sees this local port as the session's remote port, which picks out this
        // test's session among the active ones.
        int port = transport.localAddress().getPort();
        Collection<?> channels = null;
        // Up to 100 rounds with a 50 ms sleep after each, stopping as soon as the session's
        // channel list is empty.
        for (int i = 0; i < 100 && (channels == null || !channels.isEmpty()); i++, Thread.sleep(50)) {
            for (AbstractSession session : server.getActiveSessions())
                if (((InetSocketAddress) session.getRemoteAddress()).getPort() == port)
                    channels = session.getService(AbstractConnectionService.class).getChannels();
        }
        assertTrue(channels.isEmpty(), "the peer still holds the channel: " + channels);
        transport.close();
    }

    @Test
    void commandOutputIsReadThroughASessionChannel() throws Exception {
        BlockingChannel<Message> transport = connect("diffie-hellman-group14-sha1", "password");
        transport.write(new SshMsgChannelOpenSession(1, 2097152, 32768));
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) transport.read();
        // The confirmation's recipient is the local id 1 sent in the open request.
        assertEquals(1, confirmation.recipientChannel);
        SessionChannelConnection channel = new SessionChannelConnection(transport, 1, confirmation.senderChannel, 2097152, 32768,
                confirmation.initialWindowSize, confirmation.maxPacketSize, true);
        channel.exec("echo hello", true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        // read returns -1 once the peer has sent its EOF; everything before that is the command's
        // output.
        for (int read; (read = channel.read(buffer, 0, buffer.length)) != -1; ) {
            output.write(buffer, 0, read);
        }
        assertEquals("hello\n", output.toString("UTF-8"));
        channel.close();
        // the exit status comes between the peer's EOF and its close, which close() waits for
        assertEquals(Integer.valueOf(0), channel.exitStatus());
        transport.close();
    }

    /**
     * @return the transport after the key exchange by the method and the authentication
     */
    private static BlockingChannel<Message> connect(String method, String authentication) throws Exception {
        // Plain TCP to the server's bound port; no packet framing exists yet.
        TransportConnection2 raw = new PlainSocketConnector(new TransportRoute(new TransportAddress("127.0.0.1", server.getPort()), 5000)).connect();
        {
            OutputStream out = new ConnectionOutputStream(raw);
            out.write(CLIENT_ID);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            // Flushed before reading, so the server has the identification line before its own is
            // awaited.
            out.flush();
            // The server's identification without CR LF, the form in which it is hashed as V_S.
            byte[] serverId = readLine(new ConnectionInputStream(raw));

            MessageCodec codec = SessionConnector.defaultMessageCodec();
            PacketCodec packets = new PacketCodec(codec);
            // Packets go through PacketCodec, which sends and reads them unprotected until keys
            // are set after NEWKEYS.
            BlockingChannel<Message> channel = new BlockingChannel<Message>(raw, packets);
            // The server's KEXINIT is the first packet after the identification line.
            SshMsgKexInit serverInit = (SshMsgKexInit) channel.read();
            assertTrue(serverInit.kexAlgorithms.contains(method), serverInit.kexAlgorithms.toString());
            JceEncryptionFactory ciphers = JceEncryptions.init(new JceEncryptionFactory(), null, JceEncryptions.AES128_CTR);
            JceMacFactory macs = new JceMacFactory(JceMacFactory.Entry.entryFor("hmac-sha2-256", "HmacSHA256", (String) null, 32, 32));
            List<String> none = Collections.singletonList("none");
            // One key exchange method, ssh-rsa, AES128-CTR, HMAC-SHA256, no compression and empty
            // language lists, so negotiation has a single choice in each slot.
            SshMsgKexInit clientInit = SshMsgKexInit.messageFor(Collections.singletonList(method), Collections.singletonList("ssh-rsa"),
                    ciphers.encryptions(), ciphers.encryptions(), macs.macs(), macs.macs(), none, none,
                    Collections.<String>emptyList(), Collections.<String>emptyList());
            channel.write(clientInit);
            // Negotiated from both KEXINITs in the same way the server does it.
            Algorithms algorithms = Algorithms.algorithmsFor(clientInit, serverInit);
            assertEquals(method, algorithms.keyExchange);

            // The exchange hash input starts with V_C, V_S, I_C and I_S, each as an SSH string;
            // rawData is each KEXINIT payload exactly as sent or received.
            GrowableByteArray hashed = new GrowableByteArray();
            StringCodec.writeValue(CLIENT_ID, hashed);
            StringCodec.writeValue(serverId, hashed);
            StringCodec.writeValue(clientInit.rawData, hashed);
            StringCodec.writeValue(serverInit.rawData, hashed);
            byte[] sharedSecret;
            byte[] hostKeyBlob;
            com.elrorio.inet.ssh.protocol.v2.messages.Signature signature;
            // Only the group-exchange method ends in sha256, so it hashes with SHA-256 and the two
            // fixed groups use SHA-1.
            String hash = method.endsWith("sha256") ? "SHA-256" : "SHA-1";
            // Only "diffie-hellman-group-exchange-sha256" contains "exchange".
            if (method.contains("exchange")) {
                DiffieHellmanGroupClientKeyExchange exchange = DiffieHellmanGroupClientKeyExchange.defaultExchange(hash, false, (String) null);
                // Updates the shared message codec from this exchange's codec factory before any
                // of the exchange's messages are read.
                exchange.codecFactory.update(codec);
                // Minimum 1024, preferred 2048 and maximum 8192 bits (RFC 4419); the same three
                // numbers go into the hash in this order.
                channel.write(new SshMsgKexDhGexRequest(1024, 2048, 8192));
                SshMsgKexDhGexGroup group = (SshMsgKexDhGexGroup) channel.read();
                // A JCE key pair over the server's group: the private exponent stays here and the
                // public value y is e.
                KeyPair pair = dhKeyPair(group.p, group.g);
                BigInteger e = ((DHPublicKey) pair.getPublic()).getY();
                channel.write(new SshMsgKexDhGexInit(e));
                SshMsgKexDhGexReply reply = (SshMsgKexDhGexReply) channel.read();
                assertEquals(hostKey.getPublic(), reply.hostKey);
                sharedSecret = exchange.computeSharedSecret(((DHPrivateKey) pair.getPrivate()).getX(), reply.f, group.p);
                hostKeyBlob = reply.hostKeyBlob;
                signature = reply.signature;
                // Group-exchange hash order: K_S, min, n, max, p, g, e, f, then K.
                StringCodec.writeValue(hostKeyBlob, hashed);
                Uint32Codec.writeValue(1024, hashed);
                Uint32Codec.writeValue(2048, hashed);
                Uint32Codec.writeValue(8192, hashed);
                MpintCodec.writeValue(group.p, hashed);
                MpintCodec.writeValue(group.g, hashed);
                MpintCodec.writeValue(e, hashed);
                MpintCodec.writeValue(reply.f, hashed);
            } else {
                DiffieHellmanClientKeyExchange exchange = method.contains("group14") ? DiffieHellmanClientKeyExchange.group14(false, (String) null)
                        : DiffieHellmanClientKeyExchange.group1(false, (String) null);
                exchange.codecFactory.update(codec);
                KeyPair pair = dhKeyPair(exchange.p, exchange.g);
                BigInteger e = ((DHPublicKey) pair.getPublic()).getY();
                channel.write(new SshMsgKexDhInit(e));
                SshMsgKexDhReply reply = (SshMsgKexDhReply) channel.read();
                assertEquals(hostKey.getPublic(), reply.hostKey);
                sharedSecret = exchange.computeSharedSecret(((DHPrivateKey) pair.getPrivate()).getX(), reply.f);
                hostKeyBlob = reply.hostKeyBlob;
                signature = reply.signature;
                // Fixed-group hash order: K_S, e, f, then K.
                StringCodec.writeValue(hostKeyBlob, hashed);
                MpintCodec.writeValue(e, hashed);
                MpintCodec.writeValue(reply.f, hashed);
            }
            // K is appended without a length prefix added here; the verify below passes only if
            // these bytes match what the server hashed.
            hashed.write(sharedSecret);
            MessageDigestAdapter digest = MessageDigestAdapter.getInstance(hash, (String) null);
            // H, which is also the session id because this is the first exchange.
            byte[] exchangeHash = digest.digest(hashed.toByteArray());
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(hostKey.getPublic());
            verifier.update(exchangeHash);
            // "ssh-rsa" signs H with SHA-1 and RSA, so the verifier takes the raw signature blob.
            assertTrue(verifier.verify(((RsaSignature) signature).blob), "the peer signed the same exchange hash");

            // Both NEWKEYS messages travel unprotected; the codec switches only after the server's
            // arrives.
            channel.write(new SshMsgNewKeys());
            assertInstanceOf(SshMsgNewKeys.class, channel.read());
            // H is passed as the session id, as it is for the first exchange.
            KeyFactory keys = new KeyExchangeResult(digest, sharedSecret, exchangeHash, hostKey.getPublic()).asKeyFactory(exchangeHash);
            // Writing uses the client-to-server algorithms and keys, and reading uses the
            // server-to-client ones.
            packets.writingEncryption(ciphers.clientToServerEncryptionFor(algorithms.encryptionClientToServer, keys, EncryptionFactory.Mode.ENCRYPTION));
            packets.writingMac(macs.clientToServerMacFor(algorithms.macClientToServer, keys));
            packets.readingEncryption(ciphers.serverToClientEncryptionFor(algorithms.encryptionServerToClient, keys, EncryptionFactory.Mode.DECRYPTION));
            packets.readingMac(macs.serverToClientMacFor(algorithms.macServerToClient, keys));

            // The first protected packets: a readable SERVICE_ACCEPT shows that both sides derived
            // the same keys.
            channel.write(new SshMsgServiceRequest(SessionConnector.USERAUTH_SERVICE));
            assertInstanceOf(SshMsgServiceAccept.class, channel.read());
            // the method names of the authentication registries are emptied strings: they are registered here
            PublicKeyCodec publicKeys = PublicKeys.init(new PublicKeyCodec());
            // Message 50, the user authentication request of RFC 4252, gets a codec choosing a
            // sub-codec by method name.
            AuthenticationMessages.init(codec).set(new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(
                    new SshMsgUserAuthRequestCodec.Entry("password", new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class),
                    new SshMsgUserAuthRequestCodec.Entry("publickey", new SshMsgUserAuthRequestPublicKeyCodec(publicKeys, Signatures.init(new SignatureCodec())),
                            SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class),
                    new SshMsgUserAuthRequestCodec.Entry("keyboard-interactive", new SshMsgUserAuthRequestKeyboardInteractiveCodec(),
                            SshMsgUserAuthRequestKeyboardInteractive.class)),
                    SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class,
                    SshMsgUserAuthRequestKeyboardInteractive.class));
            String service = SessionConnector.CONNECTION_SERVICE;
            if (authentication.equals("password")) {
                // A wrong password first, which must bring a failure before the right one is
                // tried.
                channel.write(new SshMsgUserAuthRequestPassword("joe", service, "wrong"));
                assertInstanceOf(SshMsgUserAuthFailure.class, readSkippingBanner(channel));
                channel.write(new SshMsgUserAuthRequestPassword("joe", service, "secret"));
            } else if (authentication.equals("keyboard-interactive")) {
                // RFC 4252 and RFC 4256 give PK_OK and INFO_REQUEST the same number, so each
                // branch registers only the entry it reads.
                PasswordPublicKeyAuthenticationMessages.initKeyboardInteractiveEntry(codec);
                // An empty language and no submethods.
                channel.write(new SshMsgUserAuthRequestKeyboardInteractive("joe", service, "", Collections.<String>emptyList()));
                SshMsgUserAuthInfoRequest request = (SshMsgUserAuthInfoRequest) readSkippingBanner(channel);
                // The server's first prompt must ask for a password.
                assertTrue(request.prompts.get(0).prompt.toLowerCase().contains("password"), request.prompts.toString());
                channel.write(new SshMsgUserAuthInfoResponse(Collections.singletonList("secret")));
            } else {
                PasswordPublicKeyAuthenticationMessages.initPublicKeyOkEntry(codec);
                // A query without a signature; the server answers PK_OK with the key when it would
                // accept that key.
                channel.write(new SshMsgUserAuthRequestPublicKey("joe", service, "ssh-rsa", userKey.getPublic()));
                assertEquals(userKey.getPublic(), ((SshMsgUserAuthPkOk) readSkippingBanner(channel)).publicKey);
                // what SignatureService signs (RFC 4252 section 7); its method name there is an emptied string
                GrowableByteArray signed = new GrowableByteArray();
                // RFC 4252 signed data: session id, then the request fields as they would go on
                // the wire.
                StringCodec.writeValue(exchangeHash, signed);
                // 50 is the user authentication request number.
                signed.write(50);
                StringCodec.writeUtf8Value("joe", signed);
                StringCodec.writeUsAsciiValue(service, signed);
                StringCodec.writeUsAsciiValue("publickey", signed);
                // Boolean TRUE: a signature follows.
                signed.write(1);
                StringCodec.writeUsAsciiValue("ssh-rsa", signed);
                GrowableByteArray blob = new GrowableByteArray();
                // The key blob in SSH public key format, written by the same codec that encodes
                // the requests.
                publicKeys.write(userKey.getPublic(), blob);
                StringCodec.writeValue(blob.toByteArray(), signed);
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(userKey.getPrivate());
                signer.update(signed.toByteArray());
                channel.write(new SshMsgUserAuthRequestPublicKeySignature("joe", service, "ssh-rsa", userKey.getPublic(),
                        new RsaSignature(signer.sign())));
            }
            // Every branch must end in success, with one banner allowed before it.
            assertInstanceOf(SshMsgUserAuthSuccess.class, readSkippingBanner(channel));
            return channel;
        }
    }

    /**
     * JCE DH key pair over the given prime and generator.
     */
    private static KeyPair dhKeyPair(BigInteger p, BigInteger g) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        return generator.generateKeyPair();
    }

    private static Message readSkippingBanner(BlockingChannel<Message> channel) throws Exception {
        Message message = channel.read();
        // At most one banner is skipped; a second one would be returned as the message.
        return message instanceof SshMsgUserAuthBanner ? channel.read() : message;
    }

    /**
     * Reads bytes up to LF, failing the test at end of stream, and drops one trailing CR, so
     * "SSH-2.0-x\r\n" gives "SSH-2.0-x".
     */
    private static byte[] readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            assertNotEquals(-1, b);
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        return Arrays.copyOf(bytes, bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length);
    }
}
