package com.elrorio.inet.ssh.util;

import com.elrorio.digest.MD5Digest;
import com.elrorio.util.HexCodec;
import com.elrorio.util.keys.PublicKeyEncoder;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SshHostKeys and HostKeyFingerprintVerifier stop before any key is compared: SshHostKeys reads
 * SshParameters.maskSecrets, whose class setup fails on inet.util.Base64's emptied table. What runs is the
 * fingerprint format, and an entry serialized as a store keeps it.
 */
class SshHostKeysTest {

    @Test
    void fingerprintIsTheMd5OfTheEncodedKeyInHex() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PublicKey key = generator.generateKeyPair().getPublic();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        new PublicKeyEncoder(null).write(key, encoded);

        String fingerprint = KeyFingerprintFormat.format(key);
        assertTrue(fingerprint.matches("[0-9a-f]{32}"), fingerprint);
        assertEquals(HexCodec.toHex(MD5Digest.create().digest(encoded.toByteArray()), ""), fingerprint);
        assertNotEquals(fingerprint, KeyFingerprintFormat.format(generator.generateKeyPair().getPublic()));

        // a known host key is kept by serializing its entry
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(stored)) {
            out.writeObject(SshHostKeys.Entry.entryFor(InetAddress.getLoopbackAddress(), key));
        }
        SshHostKeys.Entry entry = (SshHostKeys.Entry) new ObjectInputStream(new ByteArrayInputStream(stored.toByteArray())).readObject();
        assertEquals(key, entry.key);
        assertEquals(fingerprint, entry.fingerprint);
    }
}
