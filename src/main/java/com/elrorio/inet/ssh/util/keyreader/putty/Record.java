/*
 * Holds one key entry's algorithm, encryption algorithm, comment, public and private key bytes and
 * mac, and derives deciphered or enciphered copies of it. Only the private key bytes go through
 * the cipher, and every other field is carried into the new record unchanged. Byte arrays are
 * cloned on the way in and on the way out, so callers never share the arrays a record holds.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

public class Record {

    /**
     * isEncrypted compares the encryption algorithm against this marker, ignoring case, and
     * decrypt puts it on the record it returns.
     */
    public static final String NO_ENCRYPTION = "".intern();

    private final String algorithm;
    private final String encryptionAlgorithm;
    private final String comment;
    private final byte[] publicKeyData;
    private final byte[] privateKeyData;
    private final String mac;

    /**
     * Every argument must be non-null, and both arrays are copied so later changes made by the
     * caller do not reach this record.
     */
    public Record(String algorithm, String encryptionAlgorithm, String comment, byte[] publicKeyData, byte[] privateKeyData, String mac) {
        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(comment);
        Checks.checkNotNull(publicKeyData);
        Checks.checkNotNull(privateKeyData);
        Checks.checkNotNull(mac);
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.comment = comment;
        this.publicKeyData = publicKeyData.clone();
        this.privateKeyData = privateKeyData.clone();
        this.mac = mac;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isEncrypted() {
        return !encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getComment() {
        return comment;
    }

    public byte[] getPublicKeyData() {
        return publicKeyData.clone();
    }

    public byte[] getPrivateKeyData() {
        return privateKeyData.clone();
    }

    public String getMac() {
        return mac;
    }

    /**
     * Returns this same record when it is not encrypted. Otherwise it builds a new record whose
     * private key bytes come from the decipher that cipherFactory builds for encryptionAlgorithm
     * and keyFactory. The argument checks run before the try block, so what they throw is not
     * converted. Any exception inside the try block becomes a FormatException that carries only
     * the original message.
     */
    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory)
            throws FormatException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        try {
            if (!isEncrypted()) return this;
            byte[] decryptedPrivateKeyData = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(privateKeyData);
            return new Record(algorithm, NO_ENCRYPTION, comment, publicKeyData, decryptedPrivateKeyData, mac);
        } catch (Exception cause) {
            throw new FormatException(cause.getMessage());
        }
    }

    /**
     * Enciphers the current private key bytes as they are, without consulting isEncrypted, and
     * labels the copy with the given algorithm. Failures are wrapped the same way as in decrypt.
     */
    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory keyFactory)
            throws FormatException {
        Checks.checkNotEmpty(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        try {
            byte[] encryptedPrivateKeyData = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory).doFinal(privateKeyData);
            return new Record(algorithm, encryptionAlgorithm, comment, publicKeyData, encryptedPrivateKeyData, mac);
        } catch (Exception cause) {
            throw new FormatException(cause.getMessage());
        }
    }

    @Override
    public String toString() {
        return algorithm + "" + (isEncrypted() ? "" : "");
    }

}
