/*
 * Holds one ssh.com key entry: its algorithm, its encryption algorithm, a map of named attributes
 * and the key pair bytes. It derives deciphered or enciphered copies in which only the key pair
 * bytes change. The attribute map and the byte array are copied when the record is built, and the
 * bytes are copied again on every read, so callers never share them.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Record {

    /**
     * isEncrypted compares the encryption algorithm against this marker, ignoring case, and
     * decrypt labels its result with it.
     */
    public static final String NO_ENCRYPTION = "".intern();

    private final String algorithm;
    private final String encryptionAlgorithm;
    private final Map attributes;
    private final byte[] keyPairData;

    public Record(String algorithm, String encryptionAlgorithm, Map attributes, byte[] keyPairData) {
        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(attributes);
        Checks.checkNotNull(keyPairData);
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.attributes = new HashMap(attributes);
        this.keyPairData = keyPairData.clone();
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

    /**
     * Looks up an attribute by one of the keys that comments() yields. A missing key gives null,
     * and a stored value that is not a String makes the cast throw ClassCastException.
     */
    public String getComment(String key) {
        return (String)attributes.get(key);
    }

    public Iterator comments() {
        return attributes.keySet().iterator();
    }

    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }

    /**
     * Returns this record unchanged when it is not encrypted; otherwise it deciphers the key pair
     * bytes. Any exception inside the try block becomes a FormatException that holds only its
     * message.
     */
    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory)
            throws FormatException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        try {
            if (!isEncrypted()) return this;
            byte[] decryptedKeyPairData = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);
            return new Record(algorithm, NO_ENCRYPTION, attributes, decryptedKeyPairData);
        } catch (Exception cause) {
            throw new FormatException(cause.getMessage());
        }
    }

    /**
     * Enciphers the key pair bytes as they stand, even when the record is already encrypted.
     */
    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory keyFactory)
            throws FormatException {
        Checks.checkNotEmpty(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        try {
            byte[] encryptedKeyPairData = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);
            return new Record(algorithm, encryptionAlgorithm, attributes, encryptedKeyPairData);
        } catch (Exception cause) {
            throw new FormatException(cause.getMessage());
        }
    }

    @Override
    public String toString() {
        return algorithm + "" + (isEncrypted() ? "" : "");
    }

}
