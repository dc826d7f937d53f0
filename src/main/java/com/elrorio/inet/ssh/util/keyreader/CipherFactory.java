/*
 * Keeps a registry of symmetric ciphers under case-insensitive names, each mapped to a JCE
 * transformation and a key size, and builds javax.crypto Cipher objects from it. Names are
 * upper-cased to form the map key, so every lookup goes through contains or getEntry, which reject
 * unknown names before the map is read. An Entry builds each encrypting or decrypting cipher by
 * asking an IKeyFactory for a key and for an IV sized to the cipher's block, then initializing the
 * cipher. A process-wide instance is created on demand, and callers can also build their own or
 * copied registries.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class CipherFactory {

    private static final String notFoundMessage = unmask("");
    private static final String duplicateMessage = unmask("");

    /**
     * Created on the first call to getGlobalInstance and never reassigned afterwards.
     */
    private static CipherFactory instance;
    /**
     * Maps an upper-cased name to its Entry; each key is the upper-cased form of that entry's
     * name, which is what makes lookups case-insensitive.
     */
    private final HashMap entries = new HashMap();

    // Restores a masked string constant.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creation runs under the class lock, so concurrent first calls still share one registry; that
     * registry starts empty.
     */
    public static synchronized CipherFactory getGlobalInstance() {
        if (instance == null) {
            instance = new CipherFactory();
        }
        return instance;
    }

    public CipherFactory() {
    }

    public CipherFactory(CipherFactory cipherFactory) {
        Checks.checkNotNull(cipherFactory);
        // Copies the mappings, not the entries: both registries then hold the same Entry objects,
        // whose fields are all final, while later adds or removes on either side stay separate.
        entries.putAll(cipherFactory.entries);
    }

    public void add(String name, String jceName, int keySize) {
        // The duplicate check ignores case, so adding "aes" after "AES" is rejected; a null name
        // fails in toUpperCase inside contains.
        Checks.checkArgument(!contains(name), duplicateMessage);
        entries.put(name.toUpperCase(), new Entry(name, jceName, keySize));
    }

    public void remove(String name) {
        Checks.checkArgument(contains(name), notFoundMessage);
        entries.remove(name.toUpperCase());
    }

    public void clear() {
        entries.clear();
    }

    public boolean contains(String name) {
        return entries.containsKey(name.toUpperCase());
    }

    /**
     * Returns an uninitialized cipher, which the caller must init with its own key.
     */
    public Cipher createCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return getEntry(name).createCipher();
    }

    /**
     * The key and IV come from keyFactory, using the entry's bare algorithm and key size; see
     * Entry.createCipher.
     */
    public Cipher createEncipher(String name, IKeyFactory keyFactory)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return getEntry(name).createCipher(keyFactory, Cipher.ENCRYPT_MODE);
    }

    public Cipher createDecipher(String name, IKeyFactory keyFactory)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return getEntry(name).createCipher(keyFactory, Cipher.DECRYPT_MODE);
    }

    public String getAlgorithm(String name) {
        return getEntry(name).getAlgorithm();
    }

    public int getKeySize(String name) {
        return getEntry(name).getKeySize();
    }

    /**
     * Every per-name accessor uses this lookup, so an unknown name always fails the same argument
     * check instead of yielding null.
     */
    private Entry getEntry(String name) {
        Checks.checkArgument(contains(name), notFoundMessage);
        return (Entry) entries.get(name.toUpperCase());
    }

    /**
     * Describes one registered cipher with final fields; the key size goes unchanged to
     * IKeyFactory.createKey, and the openssh KeyFactory treats it as a byte count.
     */
    public static class Entry {

        private final static char separator = '/';
        private final String name;
        private final String algorithm;
        private final String jceName;
        private final int keySize;
        private static final String keySizeMessage = unmask("");

        // Restores a masked string constant.
        private static String unmask(String masked) {
            char[] chars = masked.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 97;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        public Entry(String name, String jceName, int keySize) {
            Checks.checkNotEmpty(name);
            Checks.checkNotEmpty(jceName);
            // Zero is accepted; only negative sizes fail.
            Checks.checkAtLeast(keySize, 0L, keySizeMessage);
            this.name = name;
            this.jceName = jceName;
            this.keySize = keySize;
            int p = this.jceName.indexOf(separator);
            // The algorithm is the transformation up to the first slash, so "AES/CBC/NoPadding"
            // gives "AES" and a name without a slash is used whole; this bare name is what the key
            // factory receives.
            this.algorithm = p >= 0 ? this.jceName.substring(0, p) : this.jceName;
        }

        public String getName() {
            return name;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getJceName() {
            return jceName;
        }

        public int getKeySize() {
            return keySize;
        }


        public Cipher createCipher()
                throws NoSuchAlgorithmException, NoSuchPaddingException {
            return Cipher.getInstance(jceName);
        }

        public Cipher createCipher(IKeyFactory keyFactory, int mode)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
            Cipher cipher = Cipher.getInstance(jceName);
            Key key = keyFactory.createKey(algorithm, keySize);
            // The IV length follows the cipher's block size, so the key factory decides how its
            // stored IV is cut or padded to fit.
            IvParameterSpec parameterSpec = new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize()));
            cipher.init(mode, key, parameterSpec);
            return cipher;
        }

    }

}
