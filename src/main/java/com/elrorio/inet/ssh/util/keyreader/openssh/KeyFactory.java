/*
 * Derives symmetric keys and IVs from a passphrase and the IV stored in an OpenSSH key file, using
 * MD5. Entry.createCipher calls createKey with the cipher's bare algorithm and byte size, then
 * createIv with the block size. The passphrase is kept as UTF-8 bytes and the IV as a private
 * copy, so later changes to the caller's array do not affect the results.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.digest.Digest;
import com.elrorio.digest.MD5Digest;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    private final byte[] passphrase;
    private final byte[] iv;
    private static final String sizeMessage = unmask("");
    private static final String singleDigestAlgorithm = unmask("");

    // Restores a masked string constant.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public KeyFactory(String passphrase, byte[] iv) {
        Checks.checkNotNull(passphrase);
        Checks.checkNotNull(iv);
        this.passphrase = passphrase.getBytes(StandardCharsets.UTF_8);
        this.iv = iv.clone();
    }

    public String getPassphrase() {
        return new String(passphrase, StandardCharsets.UTF_8);
    }

    public byte[] getIv() {
        return iv.clone();
    }

    @Override
    public Key createKey(String algorithm, int keySize) {
        Checks.checkNotEmpty(algorithm);
        Checks.checkAtLeast(keySize, 0L, sizeMessage);
        if (singleDigestAlgorithm.equalsIgnoreCase(algorithm)) {
            Digest digest = MD5Digest.create();
            digest.update(passphrase);
            // This branch hashes the passphrase and only the first eight IV bytes, once, so the IV
            // must hold at least eight bytes; the single MD5 output is then cut to keySize.
            digest.update(iv, 0, 8);
            return new SecretKeySpec(ArrayUtils.copyOfRange(digest.digest(), 0, keySize), algorithm);
        } else {
            Digest digest = MD5Digest.create();
            int digestLength = digest.getDigestLength();
            // The buffer length is keySize rounded up to a whole number of digests, and each round
            // fills one digest-sized block.
            byte[] key = new byte[roundUp(keySize, digestLength)];
            for (int offset = 0; offset <= key.length - digestLength; offset += digestLength) {
                digest.update(passphrase);
                digest.update(iv);
                byte[] result = digest.digest();
                System.arraycopy(result, 0, key, offset, result.length);
                // Feeding each round's output back in makes the next round hash the previous block
                // before the passphrase and IV. For keySize 24 and a 16-byte digest the buffer is
                // 32 bytes, two rounds run, and the first 24 bytes become the key.
                digest.update(result, 0, result.length);
            }
            return new SecretKeySpec(key, 0, keySize, algorithm);
        }
    }

    @Override
    public byte[] createIv(int length) {
        Checks.checkAtLeast(length, 0L, sizeMessage);
        byte[] result = new byte[length];
        // Copies as much of the stored IV as fits and leaves the rest zero: an 8-byte IV asked for
        // 16 bytes gives those 8 bytes followed by 8 zeros.
        System.arraycopy(iv, 0, result, 0, Math.min(result.length, iv.length));
        return result;
    }

    /**
     * Never returns less than one digest length: with a 16-byte digest, keySize 0, 10 or 16 gives
     * 16, and 17 gives 32.
     */
    private int roundUp(int keySize, int digestSize) {
        int divisor = keySize > digestSize ? keySize : digestSize;
        int remainder = divisor % digestSize;
        return remainder == 0 ? divisor : divisor + (digestSize - remainder);
    }

}
