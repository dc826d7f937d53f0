/*
 * Checks the key pair writers, the public key codecs and the KeyStores and KeyStoreUtils helpers
 * against keys made by the platform. Key pairs are expected to come out as exactly the private
 * key's own encoding. Public keys are expected as a header block followed by their numbers in
 * length-prefixed blocks that ByteBlocks can read back. The key store test builds a PKCS12 store
 * with one key entry and one trusted certificate, then carries it through listing, saving to a
 * file, loading, failed loads and copying.
 */
package com.elrorio.util.keys;

import com.elrorio.util.io.bytes.ByteBlocks;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import static org.junit.jupiter.api.Assertions.*;

class KeysTest {

    private static KeyPair rsa;
    private static KeyPair dsa;

    @BeforeAll
    static void generateKeys() throws Exception {
        rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair();
    }

    /**
     * Builds a self-signed certificate whose issuer and subject are the same CN. It is valid from
     * one minute (60000 ms) before now to one day (86400000 ms) after, and its serial is taken
     * from nanoTime. SHA256withRSA signing needs an RSA key pair. The encoding is parsed again by
     * the platform CertificateFactory, so the returned object is a platform certificate.
     */
    @SuppressWarnings("deprecation")
    static X509Certificate selfSigned(KeyPair keyPair, String name) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal principal = new X500Principal("CN=" + name);
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(principal);
        generator.setSubjectDN(principal);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        byte[] encoded = generator.generate(keyPair.getPrivate()).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    @Test
    void keyPairsAreWrittenAsTheirPkcs8PrivateKey() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each writer is expected to emit the private key's getEncoded() bytes and nothing more;
        // for JDK keys that is the PKCS#8 form.
        RsaKeyPairFormat.createDefault().write(rsa, out);
        assertArrayEquals(rsa.getPrivate().getEncoded(), out.toByteArray());

        out.reset();
        // The DSA format works even when built with null, and the static writeKeyPair gives the
        // same bytes for the DSA pair.
        new DsaKeyPairFormat(null).write(dsa, out);
        assertArrayEquals(dsa.getPrivate().getEncoded(), out.toByteArray());

        out.reset();
        KeyPairFormat2.writeKeyPair(dsa, out);
        assertArrayEquals(dsa.getPrivate().getEncoded(), out.toByteArray());
    }

    @Test
    void publicKeysAreWrittenAsAHeaderAndTheirNumbersInLengthPrefixedBlocks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RsaPublicKeyCodec.createDefault().write(rsa.getPublic(), out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // The first block is a header that the test skips. RSA then writes the exponent before the
        // modulus, and the -1 after them shows nothing follows. new BigInteger(byte[]) reads two's
        // complement, so a modulus whose top bit is set has to be written with a leading zero byte
        // to compare equal.
        ByteBlocks.read(in);
        RSAPublicKey rsaKey = (RSAPublicKey) rsa.getPublic();
        assertEquals(rsaKey.getPublicExponent(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(rsaKey.getModulus(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(-1, in.read());

        out.reset();
        // DSA writes its domain parameters p, q and g, then the public value y, each in its own
        // block, again with nothing after.
        DsaPublicKeyCodec.createDefault().write(dsa.getPublic(), out);
        in = new ByteArrayInputStream(out.toByteArray());
        ByteBlocks.read(in);
        DSAPublicKey dsaKey = (DSAPublicKey) dsa.getPublic();
        assertEquals(dsaKey.getParams().getP(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(dsaKey.getParams().getQ(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(dsaKey.getParams().getG(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(dsaKey.getY(), new BigInteger(ByteBlocks.read(in)));
        assertEquals(-1, in.read());
    }

    @Test
    void keyStoresKeepKeysAndCertificatesThroughSaveLoadAndCopy(@TempDir Path dir) throws Exception {
        X509Certificate own = selfSigned(rsa, "own");
        X509Certificate trusted = selfSigned(rsa, "trusted");
        KeyStore store = KeyStores.createKeyStore("PKCS12", null);
        // A fresh store has neither key entries nor certificate entries.
        assertFalse(KeyStoreUtils.hasKeyEntries(store));
        assertFalse(KeyStoreUtils.hasCertificateEntries(store));

        store.setKeyEntry("key", rsa.getPrivate(), "pw".toCharArray(), new Certificate[]{own});
        // addCertificates returns the store it was given, and a null array adds nothing.
        assertSame(store, KeyStoreUtils.addCertificates(store, trusted));
        assertSame(store, KeyStoreUtils.addCertificates(store, (Certificate[]) null));
        // listKeyEntries sees only the key alias, and getCertificates sees only the trusted
        // certificate entry, not the own certificate in the key's chain.
        assertArrayEquals(new String[]{"key"}, KeyStoreUtils.listKeyEntries(store));
        assertEquals(Collections.singletonList(trusted), KeyStoreUtils.getCertificates(store));
        assertTrue(KeyStoreUtils.hasKeyEntries(store));
        assertTrue(KeyStoreUtils.hasCertificateEntries(store));

        File file = dir.resolve("store.p12").toFile();
        // Saved and loaded with the same password, the store keeps its aliases and its key; a
        // wrong password and a missing file both surface as KeyStoreWrapException.
        KeyStoreUtils.saveKeyStore(store, file, "pw");
        KeyStore loaded = KeyStoreUtils.loadKeyStoreFromFile(file, "pw", "PKCS12", null);
        assertEquals(new HashSet<>(Arrays.asList(KeyStoreUtils.listAliases(store))),
                new HashSet<>(Arrays.asList(KeyStoreUtils.listAliases(loaded))));
        assertEquals(rsa.getPrivate(), loaded.getKey("key", "pw".toCharArray()));
        assertThrows(KeyStoreWrapException.class, () -> KeyStoreUtils.loadKeyStoreFromFile(file, "wrong", "PKCS12", null));
        assertThrows(KeyStoreWrapException.class, () -> KeyStoreUtils.loadKeyStoreFromFile(new File(dir.toFile(), "none"), "pw", "PKCS12", null));

        // the copy keeps the key under an empty password
        KeyStore copy = KeyStoreUtils.copyKeyStore(loaded, "pw");
        // The copy keeps the own certificate at the head of the key's chain and the trusted
        // certificate as its only certificate entry.
        assertEquals(rsa.getPrivate(), copy.getKey("key", new char[0]));
        assertEquals(own, copy.getCertificateChain("key")[0]);
        assertEquals(Collections.singletonList(trusted), KeyStoreUtils.getCertificates(copy));

        // These arguments yield a store with no aliases, and an unknown type name is reported as
        // KeyStoreWrapException.
        KeyStore empty = KeyStoreUtils.loadKeyStore("PKCS12", "", null);
        assertEquals(0, KeyStoreUtils.listAliases(empty).length);
        assertThrows(KeyStoreWrapException.class, () -> KeyStoreUtils.loadKeyStore("no-such-type", "", null));
    }
}
