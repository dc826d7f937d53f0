/*
 * Checks the SSH key derivation of KeyExchangeResult against SHA-1 computed here, then drives
 * PacketCodec end to end. A codec set up for writing encrypts, MACs and compresses messages into a
 * byte buffer. A second codec, set up for reading with the same client-to-server keys, must decode
 * them back in order. Every key factory is built from K, H and SESSION_ID, so the writer and the
 * reader always derive identical keys. A single flipped bit must make the reader throw
 * InvalidMacException, and the zlib stream class must inflate back what it deflates.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.digest.MessageDigestAdapter;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceEncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceMacFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.ZlibCompressor;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.ZlibDecompressor;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib.ZOutputStream;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.KeyExchangeResult;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.GrowableByteArray;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The packet codec with AES-CTR, HMAC-SHA1 and zlib, keyed as RFC 4253 section 7.2 derives the keys. */
class PacketCodecTest {

    private static final byte[] K = {0, 0, 0, 3, 1, 2, 3};
    private static final byte[] H = "exchange hash of twenty".getBytes();
    /**
     * Differs from H, so a derivation that used the exchange hash where the session id belongs
     * would give other keys.
     */
    private static final byte[] SESSION_ID = "session id of an earlier exchange".getBytes();

    @Test
    void keysAreDerivedFromSecretHashLetterAndSessionId() throws Exception {
        KeyFactory keys = keyFactory();
        // k1 is HASH(K || H || 'C' || session_id), the client-to-server encryption key of RFC
        // 4253; a 16-byte key is its first 16 bytes.
        byte[] k1 = sha1(K, H, new byte[]{'C'}, SESSION_ID);
        assertArrayEquals(Arrays.copyOf(k1, 16), keys.encryptionKeyClientToServer(16));
        // A longer key needs another block, HASH(K || H || all earlier blocks); with only one
        // block so far, that is k1.
        byte[] k2 = sha1(K, H, k1);
        byte[] expanded = Arrays.copyOf(k1, 32);
        // 32 bytes = all 20 bytes of k1 + the first 12 bytes of k2.
        System.arraycopy(k2, 0, expanded, 20, 12);
        assertArrayEquals(expanded, keys.encryptionKeyClientToServer(32));
        // 'F' is the server-to-client integrity letter; a 20-byte key takes the whole SHA-1
        // output.
        assertArrayEquals(Arrays.copyOf(sha1(K, H, new byte[]{'F'}, SESSION_ID), 20), keys.integrityKeyServerToClient(20));

        String shown = new KeyExchangeResult(MessageDigestAdapter.getInstance("SHA-1", (String) null), K, H, null).toString();
        // toString must show neither the secret nor the hash in its Arrays.toString form.
        assertFalse(shown.contains(Arrays.toString(K)) || shown.contains(Arrays.toString(H)), shown);   // the secret stays out of logs
    }

    @Test
    void zOutputStreamFinishesWhatItDeflatesAndInflatesIt() throws Exception {
        byte[] data = new byte[5000];
        // 5000 identical bytes, so the deflated form is much shorter.
        Arrays.fill(data, (byte) 'z');
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        ZOutputStream deflating = new ZOutputStream(compressed, 6);
        deflating.write(data, 0, data.length);
        // finish writes out what deflate still holds; without it, the inflater would get an
        // incomplete stream.
        deflating.finish();
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        // Built without a level, the stream inflates what is written to it; close ends the
        // inflated output.
        ZOutputStream inflating = new ZOutputStream(inflated);
        inflating.write(compressed.toByteArray(), 0, compressed.size());
        inflating.close();
        assertArrayEquals(data, inflated.toByteArray());
    }

    @Test
    void encryptedAuthenticatedCompressedPacketsAreReadBack() throws Exception {
        byte[] data = new byte[20000];
        Arrays.fill(data, (byte) 'x');
        // The 20000 repeated bytes of channel data sit between two small messages, so compression
        // has both large and tiny payloads to handle.
        Message[] messages = {new SshMsgIgnore(new byte[]{1, 2, 3}), new SshMsgChannelData(5, data), new SshMsgDebug(false, "done", "")};
        PacketCodec writer = writer();
        GrowableByteArray wire = new GrowableByteArray();
        for (Message message : messages) {
            writer.write(message, wire);
        }
        // After encryption, MAC and padding, the three packets together must still take fewer than
        // 1000 bytes.
        assertTrue(wire.size() < 1000, "compressed");
        assertEquals(3, writer.writtenMessages());

        PacketCodec reader = reader();
        InputStream in = new ByteArrayInput(wire.toByteArray());
        // Read in the order written: the CTR counter and the zlib state both carry over from
        // packet to packet.
        for (Message message : messages) {
            assertEquals(message.toString(), reader.read(in).toString());
        }
        // The reader must consume exactly the bytes written, with nothing left over.
        assertEquals(wire.size(), reader.readBytes());
    }

    @Test
    void alteredPacketFailsTheMac() throws Exception {
        GrowableByteArray wire = new GrowableByteArray();
        writer().write(new SshMsgDebug(true, "text", ""), wire);
        byte[] bytes = wire.toByteArray();
        // Flips one bit inside the first packet, so the MAC the reader computes no longer matches
        // the one received.
        bytes[20] ^= 1;
        assertThrows(PacketCodec.InvalidMacException.class, () -> reader().read(new ByteArrayInput(bytes)));
    }

    private static PacketCodec writer() throws Exception {
        PacketCodec codec = new PacketCodec(SessionConnector.defaultMessageCodec());
        // The writer and the reader both use the client-to-server key and algorithm entries and
        // differ only in the mode, so the reader undoes exactly what the writer did.
        codec.writingEncryption(cipher().clientToServer(keyFactory(), EncryptionFactory.Mode.ENCRYPTION));
        codec.writingMac(mac().clientToServer(keyFactory()));
        codec.writingCompression(new ZlibCompressor());
        return codec;
    }

    private static PacketCodec reader() throws Exception {
        PacketCodec codec = new PacketCodec(SessionConnector.defaultMessageCodec());
        codec.readingEncryption(cipher().clientToServer(keyFactory(), EncryptionFactory.Mode.DECRYPTION));
        codec.readingMac(mac().clientToServer(keyFactory()));
        codec.readingCompression(new ZlibDecompressor());
        return codec;
    }

    private static JceEncryptionFactory.Entry cipher() {
        // JCE transformation "AES/CTR/NoPadding" with a null provider name.
        return JceEncryptionFactory.Entry.entryFor("aes128-ctr", "AES/CTR/NoPadding", (String) null, 16, 16);
    }

    private static JceMacFactory.Entry mac() {
        return JceMacFactory.Entry.entryFor("hmac-sha1", "HmacSHA1", (String) null, 20, 20);
    }

    private static KeyFactory keyFactory() throws Exception {
        return new KeyExchangeResult(MessageDigestAdapter.getInstance("SHA-1", (String) null), K, H, null).asKeyFactory(SESSION_ID);
    }

    /**
     * SHA-1 over the parts in order; any exception, such as a missing algorithm, becomes an
     * IOException.
     */
    private static byte[] sha1(byte[]... parts) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
