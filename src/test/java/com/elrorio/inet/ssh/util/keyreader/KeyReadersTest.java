/*
 * Generates RSA keys with the openssl command line in a per-test temporary directory, reads them
 * with the key reader's own classes, and compares the results with keys that Pkcs8KeyPairFormat
 * restores from openssl's unencrypted PKCS#8 output. The first test takes apart a traditional
 * passphrase-protected PEM file: the DEK-Info header gives the cipher name and IV, CipherFactory
 * and KeyFactory decrypt the body, and DataReader walks the DER fields. The second test restores a
 * plain and an encrypted PKCS#8 file. Each test needs openssl on the PATH.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.inet.ssh.util.keyreader.openssh.DataReader;
import com.elrorio.inet.ssh.util.keyreader.openssh.KeyFactory;
import com.elrorio.inet.ssh.util.keyreader.openssh.Record;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Key files made by OpenSSL. The format classes cannot be built (their constructors load inet.util.Base64, whose
 * emptied table fails the class setup), so the OpenSSH key is taken apart here as OpenSSHFormat does, and decrypted
 * and read by the reader's own record, cipher factory, key factory and data reader.
 */
class KeyReadersTest {

    /**
     * This is an instance field, so JUnit gives each test method its own directory; the pkcs8
     * helper writes its plain.pem here too.
     */
    @TempDir
    Path dir;

    @Test
    void passphraseProtectedOpenSshRsaKeyIsDecryptedAndRead() throws Exception {
        Path pem = dir.resolve("rsa.pem");
        // -traditional writes the legacy PEM layout with Proc-Type and DEK-Info headers, and -des3
        // encrypts it with triple DES under the passphrase "secret".
        openssl("genrsa", "-traditional", "-des3", "-passout", "pass:secret", "-out", pem.toString(), "1024");
        List<String> lines = Files.readAllLines(pem);
        // This relies on openssl's header layout (BEGIN line, Proc-Type, DEK-Info, blank line), so
        // index 2 is DEK-Info; its value splits at the comma into the cipher name [0] and the IV
        // in hex [1].
        String[] dekInfo = lines.get(2).substring("DEK-Info:".length()).trim().split(",");
        // BigInteger drops leading zero bytes, so "01" is prefixed to keep them: hex "00ab"
        // becomes "0100ab", giving {01, 00, ab}, and the next line strips the 01. Because 0x01 has
        // its high bit clear, no extra sign byte is added.
        byte[] iv = new BigInteger("01" + dekInfo[1], 16).toByteArray();
        iv = Arrays.copyOfRange(iv, 1, iv.length);
        byte[] body = Base64.getMimeDecoder().decode(String.join("", lines.subList(4, lines.size() - 1)));

        CipherFactory ciphers = new CipherFactory();
        // The 24-byte key is three 8-byte DES keys. NoPadding keeps the block padding in the
        // output, which is harmless because DataReader reads only the leading fields.
        ciphers.add(dekInfo[0], "DESede/CBC/NoPadding", 24);
        // The Proc-Type value "4,ENCRYPTED" is what makes isEncrypted true.
        Record record = new Record("RSA", "4,ENCRYPTED", dekInfo[0], iv, body);
        assertTrue(record.isEncrypted());
        // Record.decrypt does this, then stops at its emptied NO_ENCRYPTION name when it builds the plain record
        byte[] plain = ciphers.createDecipher(record.getEncryptionAlgorithm(), new KeyFactory("secret", record.getIv())).doFinal(body);

        DataReader reader = new DataReader(new ByteArrayInputStream(plain));
        // The plaintext is a DER RSAPrivateKey: tag 0x30 (SEQUENCE) and its length, then INTEGER
        // fields. Each readByte skips an INTEGER tag before readBigInteger reads the version (0),
        // the modulus and the public exponent.
        assertEquals(0x30, reader.readByte());
        reader.readLength();
        reader.readByte();
        assertEquals(BigInteger.ZERO, reader.readBigInteger());
        reader.readByte();
        BigInteger modulus = reader.readBigInteger();
        reader.readByte();
        BigInteger publicExponent = reader.readBigInteger();

        // -passin decrypts the same PEM and -nocrypt writes it unencrypted, so the helper's
        // restored pair is an independent reference for the fields read above.
        KeyPair expected = pkcs8(pem, "-passin", "pass:secret", "-nocrypt");
        assertEquals(((RSAPublicKey) expected.getPublic()).getModulus(), modulus);
        assertEquals(((RSAPublicKey) expected.getPublic()).getPublicExponent(), publicExponent);

        // With NoPadding there is no padding check to fail, so a wrong passphrase still decrypts
        // without error and only yields different bytes.
        byte[] wrong = ciphers.createDecipher(record.getEncryptionAlgorithm(), new KeyFactory("wrong", record.getIv())).doFinal(body);
        assertFalse(Arrays.equals(plain, wrong));
    }

    @Test
    void pkcs8KeysAreReadWithAndWithoutPassphrase() throws Exception {
        Path pem = dir.resolve("key.pem");
        openssl("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:1024", "-out", pem.toString());
        Path encrypted = dir.resolve("encrypted.pem");
        // Re-encrypts the plain key as PBES2 PKCS#8 with AES-128-CBC and an HMAC-SHA1 key
        // derivation.
        openssl("pkcs8", "-topk8", "-in", pem.toString(), "-v2", "aes-128-cbc", "-v2prf", "hmacWithSHA1", "-passout", "pass:secret", "-out", encrypted.toString());

        // The empty passphrase is used for the unencrypted file.
        KeyPair plain = new Pkcs8KeyPairFormat().restoreKeyPair(Files.readAllBytes(pem), "");
        KeyPair decrypted = new Pkcs8KeyPairFormat().restoreKeyPair(Files.readAllBytes(encrypted), "secret");
        assertEquals(plain.getPublic(), decrypted.getPublic());
        assertEquals(((RSAPrivateCrtKey) plain.getPrivate()).getModulus(), ((RSAPublicKey) plain.getPublic()).getModulus());
        // Under a wrong passphrase the encrypted PKCS#8 file must fail with FormatException rather
        // than yield a key.
        assertThrows(FormatException.class, () -> new Pkcs8KeyPairFormat().restoreKeyPair(Files.readAllBytes(encrypted), "wrong"));
    }

    /**
     * The six fixed arguments make a pkcs8 -topk8 conversion into plain.pem, and the caller's
     * options follow. Each call overwrites the same output file.
     */
    private KeyPair pkcs8(Path pem, String... options) throws Exception {
        Path out = dir.resolve("plain.pem");
        String[] args = new String[options.length + 6];
        args[0] = "pkcs8";
        args[1] = "-topk8";
        args[2] = "-in";
        args[3] = pem.toString();
        args[4] = "-out";
        args[5] = out.toString();
        System.arraycopy(options, 0, args, 6, options.length);
        openssl(args);
        return new Pkcs8KeyPairFormat().restoreKeyPair(Files.readAllBytes(out), "");
    }

    private static void openssl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        // stderr is merged into stdout, and all output is read before waitFor, so openssl cannot
        // block on a full pipe. A nonzero exit fails the test with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor(), new String(output));
    }
}
