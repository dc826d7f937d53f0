/*
 * Reads the first PEM object of the bytes, taken as US-ASCII. If its type is "ENCRYPTED PRIVATE
 * KEY", it decrypts the content with the passphrase. Any other type is taken as plain PKCS#8
 * content. keyPairFor then tries RSA and falls back to DSA, rebuilding the public key from the
 * private one.
 */
package com.elrorio.inet.ssh.util.keyreader;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * PKCS#8 private keys in PEM ("PRIVATE KEY", or "ENCRYPTED PRIVATE KEY" under a passphrase), RSA or DSA; the
 * public key is computed from the private one.
 */
public class Pkcs8KeyPairFormat implements KeyPairFormat {

    private static final String ENCRYPTED = "ENCRYPTED PRIVATE KEY";

    @Override
    public KeyPair restoreKeyPair(byte[] bytes, String passphrase) throws FormatException {
        try {
            // Only the first PEM object is read, and any later ones are ignored.
            PemObject pem = new PemReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.US_ASCII)).readPemObject();
            // readPemObject gives null when there is no BEGIN line.
            if (pem == null) {
                throw new FormatException("No PEM object");
            }
            // The type must match exactly, so every other type is read as unencrypted, and the
            // passphrase is then unused.
            PKCS8EncodedKeySpec spec = ENCRYPTED.equals(pem.getType()) ? decrypt(pem.getContent(), passphrase)
                    : new PKCS8EncodedKeySpec(pem.getContent());
            return keyPairFor(spec);
        } catch (FormatException e) {
            throw e;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null". Errors such as a wrong
            // passphrase or an unknown algorithm end up here.
            throw new FormatException(String.valueOf(e.getMessage()), e);
        }
    }

    private PKCS8EncodedKeySpec decrypt(byte[] content, String passphrase) throws Exception {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(content);
        // PBES2 names its key derivation and cipher in its parameters, e.g. PBEWithHmacSHA256AndAES_128
        String algorithm = info.getAlgName().equals("PBES2") || info.getAlgName().equals("1.2.840.113549.1.5.13")
                ? info.getAlgParameters().toString() : info.getAlgName();
        // The same resolved name picks both the key factory and the cipher.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        // The salt and iteration count come from the stored parameters. A null passphrase throws
        // here, and that exception is wrapped by the catch in restoreKeyPair.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new PBEKeySpec(passphrase.toCharArray())), info.getAlgParameters());
        return info.getKeySpec(cipher);
    }

    private KeyPair keyPairFor(PKCS8EncodedKeySpec spec) throws Exception {
        try {
            // RSA is tried first, and only an InvalidKeySpecException leads to DSA. Any other
            // failure, such as a key that is not in CRT form failing the cast, propagates.
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(spec);
            return new KeyPair(rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
        } catch (java.security.spec.InvalidKeySpecException notRsa) {
            KeyFactory dsa = KeyFactory.getInstance("DSA");
            PrivateKey privateKey = dsa.generatePrivate(spec);
            DSAPrivateKey key = (DSAPrivateKey) privateKey;
            java.security.interfaces.DSAParams params = key.getParams();
            // The public value is y = g^x mod p; for example, p=23, g=5 and x=6 give 5^6 = 15625,
            // and 15625 mod 23 = 8.
            return new KeyPair(dsa.generatePublic(new DSAPublicKeySpec(params.getG().modPow(key.getX(), params.getP()),
                    params.getP(), params.getQ(), params.getG())), key);
        }
    }

    @Override
    public boolean equals(Object object) {
        // The format holds no state, so any two instances of the same class are equal.
        return object != null && getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
