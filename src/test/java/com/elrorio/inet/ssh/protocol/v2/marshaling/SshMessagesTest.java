/*
 * Covers four groups of SSH 2 codecs: the transport and connection messages of the session's
 * default codec, the Diffie-Hellman and group-exchange key exchange sets, and the user
 * authentication messages with their per-method request codecs. A fourth test shows that a channel
 * request and a message code with no registered reader are kept in raw form. One RSA key pair,
 * made once for the class, supplies the public key and key blob these messages carry. Round trips
 * compare class, toString and rewritten bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.authentication.AuthenticationMessages;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordPublicKeyAuthenticationMessages;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.protocol.v2.connection.Signal;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.*;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.DiffieHellmanGroup;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.DiffieHellmanKeyExchangeMessages;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.DiffieHellmanKeyGroupExchangeMessages;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.GrowableByteArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Each message is written by its codec, read back the same, and written again to the same bytes. */
class SshMessagesTest {

    /**
     * Set once by keys() before any test, then read by the key exchange and authentication tests.
     */
    private static KeyPair rsa;
    private static byte[] hostKeyBlob;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key only has to encode and decode; the signatures in these tests are arbitrary bytes
        // and nothing verifies them.
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        GrowableByteArray blob = new GrowableByteArray();
        // Encodes the public key with the public key codec; the blob is passed to the key exchange
        // replies next to the key object itself.
        PublicKeys.init(new PublicKeyCodec(), (String) null).write(rsa.getPublic(), blob);
        hostKeyBlob = blob.toByteArray();
    }

    @Test
    void transportAndConnectionMessages() throws IOException {
        // The same two names fill the algorithm lists, and the last two lists are empty so that
        // empty name lists also take part in the round trip.
        List<String> names = Arrays.asList("aes128-ctr", "3des-cbc");
        List<String> none = Collections.emptyList();
        SshMsgKexInit kexInit = SshMsgKexInit.messageFor(names, names, names, names, names, names, names, names, none, none);
        // Several values are at or above 0x80000000, such as 0xFFFFFFF0L and 0x80000000L in the
        // window fields, so those uint32 fields must come back as unsigned values. The pty
        // request's mode list and the code of Signal.INT check nested and enum-based fields.
        assertRoundTrip(SessionConnector.defaultMessageCodec(),
                new SshMsgDisconnect(DisconnectReason.BY_APPLICATION, "bye", "en"), new SshMsgIgnore(new byte[]{1, 2}),
                new SshMsgDebug(true, "debug", ""), new SshMsgServiceRequest("ssh-userauth"),
                new SshMsgServiceAccept("ssh-userauth"), kexInit, new SshMsgNewKeys(), new SshMsgRequestFailure(),
                new SshMsgChannelOpenSession(1, 2097152, 32768),
                new SshMsgChannelOpenDirectTcpIp(2, 0xFFFFFFF0L, 500, "127.0.0.1", 80, "10.0.0.1", 5555),
                new SshMsgChannelOpenConfirmation(1, 7, 0xFFFFFFF0L, 32768),
                new SshMsgChannelOpenFailure(1, ChannelOpenFailureReason.SSH_OPEN_CONNECT_FAILED, "refused", ""),
                new SshMsgChannelWindowAdjust(7, 0x80000000L), new SshMsgChannelData(7, "hello".getBytes(StandardCharsets.UTF_8)),
                new SshMsgChannelExtendedData(7, DataType.SSH_EXTENDED_DATA_STDERR, "error".getBytes(StandardCharsets.UTF_8)),
                new SshMsgChannelEof(7), new SshMsgChannelClose(7), new SshMsgChannelSuccess(7), new SshMsgChannelFailure(7),
                new SshMsgChannelRequestPtyReq(7, true, "vt100", 80, 24, 640, 480,
                        Arrays.asList(new TerminalMode(53, 1), new TerminalMode(128, 38400))),
                new SshMsgChannelRequestEnv(7, false, "LANG", "C"), new SshMsgChannelRequestShell(7, true),
                new SshMsgChannelRequestExec(7, true, "ls -l"), new SshMsgChannelRequestSubsystem(7, true, "sftp"),
                new SshMsgChannelRequestWindowChange(7, 100, 40, 0, 0), new SshMsgChannelRequestSignal(7, Signal.INT.code),
                new SshMsgChannelRequestBreak(7, true, 500), new SshMsgChannelRequestExitStatus(7, 3));
        // the exchange hash covers the KEXINIT payload as sent, message code included
        assertEquals(20, kexInit.rawData[0]);
        // The stored raw payload must equal that many leading bytes of a fresh encoding of the
        // same message.
        assertArrayEquals(Arrays.copyOfRange(encode(SessionConnector.defaultMessageCodec(), kexInit), 0, kexInit.rawData.length), kexInit.rawData);
    }

    @Test
    void keyExchangeMessages() throws IOException {
        // The group-14 prime serves as a large positive number; shifting it right gives distinct
        // large values of different lengths for the exchanged public values.
        BigInteger p = DiffieHellmanGroup.GROUP_14.p;
        // Each key exchange set is registered on its own empty codec; in the SSH standard, plain
        // Diffie-Hellman and group exchange reuse the same message codes.
        assertRoundTrip(DiffieHellmanKeyExchangeMessages.defaultMessages((String) null).update(new MessageCodec()),
                new SshMsgKexDhInit(p.shiftRight(3)),
                new SshMsgKexDhReply(hostKeyBlob, rsa.getPublic(), p.shiftRight(5), new RsaSignature(new byte[]{5, 6, 7})));
        // Group exchange covers both the old single-size request and the min, preferred, max form
        // (1024, 2048, 8192), plus a group carrying both p and g.
        assertRoundTrip(DiffieHellmanKeyGroupExchangeMessages.defaultMessages((String) null).update(new MessageCodec()),
                new SshMsgKexDhGexRequestOld(2048), new SshMsgKexDhGexRequest(1024, 2048, 8192),
                new SshMsgKexDhGexGroup(p, DiffieHellmanGroup.GROUP_14.g), new SshMsgKexDhGexInit(p.shiftRight(2)),
                new SshMsgKexDhGexReply(hostKeyBlob, rsa.getPublic(), p.shiftRight(4), new RsaSignature(new byte[]{1})));
    }

    @Test
    void authenticationMessages() throws IOException {
        // One public key codec is shared by the publickey request codec and the PK_OK codec below.
        // In the code 50 entry, every request class is listed so that writing any of them selects
        // that code; on reading, the method name inside the request picks the inner codec for that
        // method.
        PublicKeyCodec keys = PublicKeys.init(new PublicKeyCodec(), (String) null);
        // the registries' method names are emptied strings, so the method codecs are registered here by name
        MessageCodec codec = AuthenticationMessages.init(new MessageCodec(new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(
                new SshMsgUserAuthRequestCodec.Entry("none", new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
                new SshMsgUserAuthRequestCodec.Entry("password", new SshMsgUserAuthRequestPasswordCodec(),
                        SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class),
                new SshMsgUserAuthRequestCodec.Entry("publickey", new SshMsgUserAuthRequestPublicKeyCodec(keys, Signatures.init(new SignatureCodec())),
                        SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class),
                new SshMsgUserAuthRequestCodec.Entry("keyboard-interactive", new SshMsgUserAuthRequestKeyboardInteractiveCodec(),
                        SshMsgUserAuthRequestKeyboardInteractive.class)),
                SshMsgUserAuthRequestNone.class, SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class,
                SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class,
                SshMsgUserAuthRequestKeyboardInteractive.class)));
        // Password and new-password requests share one method codec, as do the two publickey
        // forms, so the round trip checks that each reads back as its own class.
        assertRoundTrip(codec, new SshMsgUserAuthRequestNone("joe", "ssh-connection"),
                new SshMsgUserAuthRequestPassword("joe", "ssh-connection", "secret"),
                new SshMsgUserAuthRequestNewPassword("joe", "ssh-connection", "old", "new"),
                new SshMsgUserAuthRequestPublicKey("joe", "ssh-connection", "ssh-rsa", rsa.getPublic()),
                new SshMsgUserAuthRequestPublicKeySignature("joe", "ssh-connection", "ssh-rsa", rsa.getPublic(), new RsaSignature(new byte[]{3, 4})),
                new SshMsgUserAuthRequestKeyboardInteractive("joe", "ssh-connection", "", Arrays.asList("pam")),
                new SshMsgUserAuthFailure(Arrays.asList("publickey", "password"), true), new SshMsgUserAuthSuccess(),
                new SshMsgUserAuthBanner("welcome", "en"));
        // In the SSH standard, PK_OK, the password change request and the keyboard-interactive
        // info request all use code 60, so each is tested in a codec holding only its own entry.
        assertRoundTrip(new MessageCodec(new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(keys), SshMsgUserAuthPkOk.class)),
                new SshMsgUserAuthPkOk("ssh-rsa", rsa.getPublic()));
        assertRoundTrip(PasswordPublicKeyAuthenticationMessages.initPasswordChangeRequestEntry(new MessageCodec()),
                new SshMsgUserAuthPasswdChangeReq("expired", "en"));
        // The info request and response use the keyboard-interactive entry, with one prompt and
        // one answer.
        assertRoundTrip(PasswordPublicKeyAuthenticationMessages.initKeyboardInteractiveEntry(new MessageCodec()),
                new SshMsgUserAuthInfoRequest("login", "answer", "", Arrays.asList(new UserAuthInfoRequestPrompt("Password: ", false))),
                new SshMsgUserAuthInfoResponse(Arrays.asList("secret")));
    }

    @Test
    void unknownCodesAndTypesAreKeptRaw() throws IOException {
        MessageCodec codec = SessionConnector.defaultMessageCodec();
        GrowableByteArray bytes = new GrowableByteArray();
        // Code 98, channel 7, then the request name, a want-reply byte of 1, and two bytes that
        // the codec cannot interpret for an unregistered request name and so keeps as data.
        bytes.write(98);
        Uint32Codec.writeValue(7, bytes);
        StringCodec.writeUsAsciiValue("auth-agent-req@openssh.com", bytes);
        bytes.write(1);
        bytes.write(new byte[]{9, 8});
        SshMsgChannelRequestUnknown request = (SshMsgChannelRequestUnknown) codec.read(new ByteArrayInput(bytes.toByteArray()));
        assertEquals("auth-agent-req@openssh.com", request.requestType);
        assertTrue(request.wantReply);
        assertArrayEquals(new byte[]{9, 8}, request.data);

        // Code 200 has no entry, so everything after the code byte is kept as data.
        UnknownMessage unknown = (UnknownMessage) codec.read(new ByteArrayInput(new byte[]{(byte) 200, 1, 2}));
        assertEquals(200, unknown.code);
        assertArrayEquals(new byte[]{1, 2}, unknown.data);
    }

    /**
     * Writes into a growable buffer and returns exactly the bytes written; used by the round trips
     * and by the raw KEXINIT payload check.
     */
    static byte[] encode(MessageCodec codec, Message message) throws IOException {
        GrowableByteArray out = new GrowableByteArray();
        codec.write(message, out);
        return out.toByteArray();
    }

    /**
     * Comparing toString catches a field that is decoded wrongly but still encodes to the same
     * bytes; the message's text also labels a byte mismatch.
     */
    private static void assertRoundTrip(MessageCodec codec, Message... messages) throws IOException {
        for (Message message : messages) {
            byte[] bytes = encode(codec, message);
            Message read = codec.read(new ByteArrayInput(bytes));
            assertEquals(message.getClass(), read.getClass());
            assertEquals(message.toString(), read.toString());
            assertArrayEquals(bytes, encode(codec, read), message.toString());
        }
    }
}
