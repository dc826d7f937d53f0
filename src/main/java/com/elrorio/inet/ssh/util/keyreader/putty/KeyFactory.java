package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;
import com.elrorio.util.RangeCursor;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * PuTTY symmetric cipher key and IV factory. Keys are built from successive
 * digests of a counter followed by the passphrase:
 * </p>
 * 
 * <pre>
 * key = digest(counter + passphrase) | digest(counter + passphrase) | ...
 *
 * the digests are concatenated up to a multiple of the digest length and the
 * result is cut to the requested key size; the counter is written as a 32-bit integer.
 * </pre>
 */
public class KeyFactory implements IKeyFactory {

    private static final String digestAlgorithm = decode("");

    private static final int DIGEST_LENGTH = 20;

    private final byte[] passphraseBytes;

    private static final String errorMessage = decode("");

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates an instance of <code>KeyFactory</code>
     *
     * @param passphrase plain (i.e. binary) form of the encryption passphrase
     */
    public KeyFactory(String passphrase) {
        Checks.checkNotNull(passphrase);

        this.passphraseBytes = passphrase.getBytes(StandardCharsets.UTF_8);
    }

    public String getPassphrase() {
        return new String(passphraseBytes, StandardCharsets.UTF_8);
    }

    @Override
    public Key createKey(String algorithm, int keySize) {
        SecretKeySpec sks;

        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);

            int length = blockAlignedLength(keySize);

            byte[] b = new byte[length];
            ByteArrayDataWriter w = new ByteArrayDataWriter();
            RangeCursor rc = new RangeCursor(0, (1L << 31) - 1);

            // digest(counter + passphrase) -> key
            for (int p = 0; p <= b.length - DIGEST_LENGTH; p += DIGEST_LENGTH) {
                w.writeInt((int) rc.nextLow());
                md.update(w.toByteArray());
                md.update(passphraseBytes);
                System.arraycopy(md.digest(), 0, b, p, DIGEST_LENGTH);
            }

            sks = new SecretKeySpec(b, 0, keySize, algorithm);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return sks;
    }

    @Override
    public byte[] createIv(int ivSize) {
        Checks.checkAtLeast(ivSize, 0L, errorMessage);

        return new byte[ivSize];    // zero-filled IV
    }

    private int blockAlignedLength(int keySize) {
        int l = keySize > DIGEST_LENGTH ? keySize : DIGEST_LENGTH;
        int r = l % DIGEST_LENGTH;

        return r != 0 ? l + (DIGEST_LENGTH - r) : l;
    }
}
