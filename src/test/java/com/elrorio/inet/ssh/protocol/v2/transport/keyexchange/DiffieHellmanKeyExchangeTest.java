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
import com.elrorio.util.io.GrowableByteArray;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Key exchange with Apache MINA SSHD on 127.0.0.1: the exchange's messages go through the project's codecs, its
 * arithmetic through the key exchange classes, and the new keys through the packet codec's cipher and MAC up to a
 * password authentication. The exchange hash is put together here: the classes' own exchangeHashFor needs
 * IdentificationString objects, which the emptied version check of that class keeps from being built.
 */
class DiffieHellmanKeyExchangeTest {

    private static final byte[] CLIENT_ID = "SSH-2.0-ElrorioTest".getBytes(StandardCharsets.US_ASCII);
    private static SshServer server;
    private static KeyPair hostKey;

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        hostKey = generator.generateKeyPair();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1, BuiltinDHFactories.dhgex256), ServerBuilder.DH2KEX));
        server.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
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
        assertFalse(exchange.publicKeyValid(BigInteger.ONE));
        assertFalse(exchange.publicKeyValid(p.subtract(BigInteger.ONE)));
        assertTrue(exchange.publicKeyValid(BigInteger.valueOf(2)));
        assertEquals(2048, p.bitLength());
        assertEquals(1024, DiffieHellmanGroup.GROUP_1.p.bitLength());
        assertEquals(8192, DiffieHellmanGroup.GROUP_18.p.bitLength());
    }

    @ParameterizedTest
    @ValueSource(strings = {"diffie-hellman-group14-sha1", "diffie-hellman-group1-sha1", "diffie-hellman-group-exchange-sha256"})
    void keysAreExchangedWithThePeer(String method) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out.write(CLIENT_ID);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] serverId = readLine(in);

            MessageCodec codec = SessionConnector.defaultMessageCodec();
            PacketCodec packets = new PacketCodec(codec);
            SshMsgKexInit serverInit = (SshMsgKexInit) packets.read(in);
            assertTrue(serverInit.kexAlgorithms.contains(method), serverInit.kexAlgorithms.toString());
            JceEncryptionFactory ciphers = JceEncryptions.init(new JceEncryptionFactory(), null, JceEncryptions.AES128_CTR);
            JceMacFactory macs = new JceMacFactory(JceMacFactory.Entry.entryFor("hmac-sha2-256", "HmacSHA256", (String) null, 32, 32));
            List<String> none = Collections.singletonList("none");
            SshMsgKexInit clientInit = SshMsgKexInit.messageFor(Collections.singletonList(method), Collections.singletonList("ssh-rsa"),
                    ciphers.encryptions(), ciphers.encryptions(), macs.macs(), macs.macs(), none, none,
                    Collections.<String>emptyList(), Collections.<String>emptyList());
            send(packets, out, clientInit);
            Algorithms algorithms = Algorithms.algorithmsFor(clientInit, serverInit);
            assertEquals(method, algorithms.keyExchange);

            GrowableByteArray hashed = new GrowableByteArray();
            StringCodec.writeValue(CLIENT_ID, hashed);
            StringCodec.writeValue(serverId, hashed);
            StringCodec.writeValue(clientInit.rawData, hashed);
            StringCodec.writeValue(serverInit.rawData, hashed);
            byte[] sharedSecret;
            byte[] hostKeyBlob;
            com.elrorio.inet.ssh.protocol.v2.messages.Signature signature;
            String hash = method.endsWith("sha256") ? "SHA-256" : "SHA-1";
            if (method.contains("exchange")) {
                DiffieHellmanGroupClientKeyExchange exchange = DiffieHellmanGroupClientKeyExchange.defaultExchange(hash, false, (String) null);
                exchange.codecFactory.update(codec);
                send(packets, out, new SshMsgKexDhGexRequest(1024, 2048, 8192));
                SshMsgKexDhGexGroup group = (SshMsgKexDhGexGroup) packets.read(in);
                KeyPair pair = dhKeyPair(group.p, group.g);
                BigInteger e = ((DHPublicKey) pair.getPublic()).getY();
                send(packets, out, new SshMsgKexDhGexInit(e));
                SshMsgKexDhGexReply reply = (SshMsgKexDhGexReply) packets.read(in);
                assertEquals(hostKey.getPublic(), reply.hostKey);
                sharedSecret = exchange.computeSharedSecret(((DHPrivateKey) pair.getPrivate()).getX(), reply.f, group.p);
                hostKeyBlob = reply.hostKeyBlob;
                signature = reply.signature;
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
                send(packets, out, new SshMsgKexDhInit(e));
                SshMsgKexDhReply reply = (SshMsgKexDhReply) packets.read(in);
                assertEquals(hostKey.getPublic(), reply.hostKey);
                sharedSecret = exchange.computeSharedSecret(((DHPrivateKey) pair.getPrivate()).getX(), reply.f);
                hostKeyBlob = reply.hostKeyBlob;
                signature = reply.signature;
                StringCodec.writeValue(hostKeyBlob, hashed);
                MpintCodec.writeValue(e, hashed);
                MpintCodec.writeValue(reply.f, hashed);
            }
            hashed.write(sharedSecret);
            MessageDigestAdapter digest = MessageDigestAdapter.getInstance(hash, (String) null);
            byte[] exchangeHash = digest.digest(hashed.toByteArray());
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(hostKey.getPublic());
            verifier.update(exchangeHash);
            assertTrue(verifier.verify(((RsaSignature) signature).blob), "the peer signed the same exchange hash");

            send(packets, out, new SshMsgNewKeys());
            assertInstanceOf(SshMsgNewKeys.class, packets.read(in));
            KeyFactory keys = new KeyExchangeResult(digest, sharedSecret, exchangeHash, hostKey.getPublic()).asKeyFactory(exchangeHash);
            packets.writingEncryption(ciphers.clientToServerEncryptionFor(algorithms.encryptionClientToServer, keys, EncryptionFactory.Mode.ENCRYPTION));
            packets.writingMac(macs.clientToServerMacFor(algorithms.macClientToServer, keys));
            packets.readingEncryption(ciphers.serverToClientEncryptionFor(algorithms.encryptionServerToClient, keys, EncryptionFactory.Mode.DECRYPTION));
            packets.readingMac(macs.serverToClientMacFor(algorithms.macServerToClient, keys));

            send(packets, out, new SshMsgServiceRequest(SessionConnector.USERAUTH_SERVICE));
            assertInstanceOf(SshMsgServiceAccept.class, packets.read(in));
            // the method names of the authentication registries are emptied strings: "password" is registered here
            AuthenticationMessages.init(codec).set(new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(new SshMsgUserAuthRequestCodec.Entry(
                    "password", new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class)), SshMsgUserAuthRequestPassword.class));
            send(packets, out, new SshMsgUserAuthRequestPassword("joe", SessionConnector.CONNECTION_SERVICE, "wrong"));
            assertInstanceOf(SshMsgUserAuthFailure.class, readSkippingBanner(packets, in));
            send(packets, out, new SshMsgUserAuthRequestPassword("joe", SessionConnector.CONNECTION_SERVICE, "secret"));
            assertInstanceOf(SshMsgUserAuthSuccess.class, readSkippingBanner(packets, in));
        }
    }

    private static KeyPair dhKeyPair(BigInteger p, BigInteger g) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        return generator.generateKeyPair();
    }

    private static void send(PacketCodec packets, OutputStream out, Message message) throws Exception {
        packets.write(message, out);
        out.flush();
    }

    private static Message readSkippingBanner(PacketCodec packets, InputStream in) throws Exception {
        Message message = packets.read(in);
        return message instanceof SshMsgUserAuthBanner ? packets.read(in) : message;
    }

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
