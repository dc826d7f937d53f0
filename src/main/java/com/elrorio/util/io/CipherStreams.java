/*
 * Wraps input and output streams in javax.crypto cipher streams that encrypt or decrypt with one
 * fixed algorithm and key. Each of the four wrapping methods builds a fresh Cipher through
 * createCipher, so returned streams never share cipher state. Input wrappers transform bytes as
 * they are read and output wrappers as they are written. Any setup failure comes back as a
 * WrappedIOException.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherStreams implements CipherStreamProvider {

    /**
     * Format template; createCipher substitutes the algorithm name into it to build the
     * transformation string passed to Cipher.getInstance.
     */
    private static final String transformTemplate = "".intern();
    private final String algorithm;
    /**
     * The same key bytes back every cipher, and SecretKeySpec is named with the algorithm, so the
     * key length must suit it or init fails and the caller gets a WrappedIOException.
     */
    private final byte[] key;

    public CipherStreams(String algorithm, byte[] key) {
        Checks.checkNotNull(algorithm);
        this.algorithm = algorithm;
        Checks.checkNotNull(key);
        this.key = key;
    }

    @Override
    public InputStream encryptInput(InputStream in) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            return new CipherInputStream(in, cipher);
        } catch (Exception e) {
            throw new WrappedIOException(e);
        }
    }

    @Override
    public InputStream decryptInput(InputStream in) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            return new CipherInputStream(in, cipher);
        } catch (Exception e) {
            throw new WrappedIOException(e);
        }
    }

    @Override
    public OutputStream encryptOutput(OutputStream out) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            return new CipherOutputStream(out, cipher);
        } catch (Exception e) {
            throw new WrappedIOException(e);
        }
    }

    @Override
    public OutputStream decryptOutput(OutputStream out) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            return new CipherOutputStream(out, cipher);
        } catch (Exception e) {
            throw new WrappedIOException(e);
        }
    }

    private Cipher createCipher(int mode) throws Exception {
        String transform = String.format(transformTemplate, algorithm);
        Cipher cipher = Cipher.getInstance(transform);
        // all-zero IV sized to the cipher's block
        byte[] iv = new byte[cipher.getBlockSize()];
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher;
    }
}
