/*
 * Adapts a javax.crypto Cipher to the Encryption interface. The static factories look up a
 * transformation, optionally through a named or given JCE provider, derive a SecretKeySpec from
 * the secret, initialise the cipher with the IV when one is given, and wrap it. Any failure during
 * lookup or initialisation is rethrown as OperationException. apply feeds data through
 * Cipher.update, so cipher state carries over from one call to the next.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.elrorio.util.Checks;

import java.security.Key;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JceEncryption implements Encryption {

    public static Encryption encryptionFor(String algorithm,
                                           String providerName,
                                           byte[] secret,
                                           byte[] iv,
                                           int mode) throws OperationException {
        Cipher cipher;
        try {
            // A null provider name falls back to the default provider search.
            if (providerName != null) {
                cipher = Cipher.getInstance(algorithm, providerName);
            } else {
                cipher = Cipher.getInstance(algorithm);
            }
            return createEncryption(cipher, secret, iv, mode);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    public static Encryption encryptionFor(String algorithm, Provider provider, byte[] secret, byte[] iv, int mode)
            throws OperationException {
        try {
            Cipher cipher = provider != null ? Cipher.getInstance(algorithm, provider) : Cipher.getInstance(algorithm);
            return createEncryption(cipher, secret, iv, mode);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    private static Encryption createEncryption(Cipher cipher, byte[] secret, byte[] iv, int mode)
        throws Exception {
        Key key = secretKeyFor(cipher.getAlgorithm(), secret);
        // A zero-length IV selects init without parameters, for transformations that take no IV.
        if (iv.length > 0) {
            cipher.init(mode, key, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, key);
        }
        return new JceEncryption(cipher);
    }

    /**
     * Keeps only the algorithm part of a transformation: "AES/CTR/NoPadding" becomes "AES". With
     * no slash, or a slash at index 0, the string is used unchanged.
     */
    private static Key secretKeyFor(String algorithm, byte[] bytes) {
        int i = algorithm.indexOf('/');
        if (i > 0) {
            algorithm = algorithm.substring(0, i);
        }
        return new SecretKeySpec(bytes, algorithm);
    }

    private final Cipher cipher;

    public JceEncryption(Cipher cipher) {
        Checks.checkNotNull(cipher);
        this.cipher = cipher;
    }

    @Override
    public int blockLength() {
        // Cipher.getBlockSize returns 0 when the transformation is not a block cipher.
        return cipher.getBlockSize();
    }

    @Override
    public void apply(byte[] input, int offset, int size, byte[] output, int outOffset) throws OperationException {
        try {
            // Uses update rather than doFinal so chaining or counter state continues across
            // packets; output must have room from outOffset onward.
            cipher.update(input, offset, size, output, outOffset);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public String toString() {
        return "" +
                "" + cipher.getAlgorithm() +
                '}';
    }
}
