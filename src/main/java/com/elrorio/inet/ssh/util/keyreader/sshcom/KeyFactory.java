/*
 * Derives symmetric keys from a passphrase through chained digests and supplies zero-filled IVs,
 * both through IKeyFactory.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    private static final String digestAlgorithm = "".intern();
    private static final int blockSize = 16;
    private static final String ivError = "".intern();

    private final byte[] passphraseBytes;

    public KeyFactory(String passphrase) {
        Checks.checkNotNull(passphrase);
        passphraseBytes = passphrase.getBytes(StandardCharsets.UTF_8);
    }

    public String getPassphrase() {
        return new String(passphraseBytes, StandardCharsets.UTF_8);
    }

    /**
     * Fills a buffer in 16-byte steps, each with the digest of the passphrase followed by every
     * byte produced so far, and keeps the first keyBits bytes as the key. For keyBits 24 the
     * buffer is 32 bytes. Bytes 0 to 23 become the key. Any failure is rethrown as a
     * RuntimeException that carries only the message.
     */
    @Override
    public Key createKey(String algorithm, int keyBits) {
        try {
            int keyBytes = paddedKeyLength(keyBits);
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            byte[] keyBuffer = new byte[keyBytes];
            for (int index = 0; index <= keyBuffer.length - blockSize; index += blockSize) {
                md.update(passphraseBytes);
                md.update(keyBuffer, 0, index);
                System.arraycopy(md.digest(), 0, keyBuffer, index, blockSize);
            }
            return new SecretKeySpec(keyBuffer, 0, keyBits, algorithm);
        } catch (Exception cause) {
            throw new RuntimeException(cause.getMessage());
        }
    }

    /**
     * Rounds up to a multiple of 16 with a floor of 16, so 10 gives 16 and 24 gives 32.
     */
    private int paddedKeyLength(int keyBits) {
        int k = keyBits > blockSize ? keyBits : blockSize;
        int t = k % blockSize;
        return t == 0 ? k : k + blockSize - t;
    }

    /**
     * The length must be at least zero, and the array comes back all zeros.
     */
    @Override
    public byte[] createIv(int length) {
        Checks.checkAtLeast(length, 0L, ivError);
        return new byte[length];
    }

}
