/*
 * Holds one OpenSSH key-pair record as immutable values: the key algorithm, the proc type, the
 * encryption algorithm name, the IV and the raw key-pair bytes. Arrays are copied on the way in
 * and on the way out, so callers never share the stored buffers. decrypt and encrypt leave the
 * record unchanged. Each returns a new Record whose payload has gone through a cipher that
 * CipherFactory builds from an algorithm name and an IKeyFactory. isEncrypted decides from the
 * algorithm name alone whether decryption is needed.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

/**
 * OpenSSH key pair record.
 *
 */
public class Record {

    /**
     * Marker value for encryptionAlgorithm. isEncrypted compares against it ignoring case, and
     * decrypt stamps it on the record it returns.
     */
    public static final String NO_ENCRYPTION = decode("");

    private static final String unencryptedText = decode("");
    private static final String encryptedText = decode("");
    private static final String separator = decode("");

    private final String keyAlgorithm;
    private final String procType;
    private final String encryptionAlgorithm;
    private final byte[] iv;
    private final byte[] keyPairData;

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Arguments are validated through Checks before any field is set. The clones keep later
     * changes to the caller's arrays out of the record.
     */
    public Record(String keyAlgorithm, String procType, String encryptionAlgorithm, byte[] iv, byte[] keyPairData) {
        Checks.checkNotEmpty(keyAlgorithm);
        Checks.checkNotNull(procType);
        Checks.checkNotEmpty(encryptionAlgorithm);
        Checks.checkNotNull(iv);
        Checks.checkNotNull(keyPairData);

        this.keyAlgorithm = keyAlgorithm;
        this.procType = procType;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.iv = iv.clone();
        this.keyPairData = keyPairData.clone();
    }

    public String getAlgorithm() {
        return keyAlgorithm;
    }

    public String getProcType() {
        return procType;
    }

    public boolean isEncrypted() {
        // Any algorithm name other than NO_ENCRYPTION, in any letter case, counts as encrypted.
        return !encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }

    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory)
        throws FormatException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        // An unencrypted record is returned as the same object, not a copy, which is harmless
        // because it is immutable.
        if (!isEncrypted()) {
            return this;
        } else {
            try {
                // The whole payload goes through a single doFinal call. Any failure while building
                // or running the cipher, such as a padding error, is caught below.
                byte[] d = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);
                
                // The IV carries over unchanged; only the payload and the algorithm name differ in
                // the new record.
                return new Record(keyAlgorithm, procType, NO_ENCRYPTION, iv, d);
            } catch (Exception e) {
                // Only the message of the original exception is kept in the FormatException.
                throw new FormatException(e.getMessage());
            }
        }
    }

    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory keyFactory)
        throws FormatException {
        Checks.checkNotEmpty(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        try {
            byte[] e = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);

            // The new record takes the given algorithm name, so isEncrypted on it is true unless
            // that name equals NO_ENCRYPTION.
            return new Record(keyAlgorithm, procType, encryptionAlgorithm, iv, e);
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        // The text shows the key algorithm and whether the record is encrypted, and never includes
        // key bytes.
        return keyAlgorithm + separator + (isEncrypted() ? encryptedText : unencryptedText);
    }
}
