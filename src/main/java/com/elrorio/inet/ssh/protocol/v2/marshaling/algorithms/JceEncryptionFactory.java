/*
 * Maps SSH cipher names to Entry records, each of which builds a JCE-backed Encryption for one
 * direction of a connection. A caller passes a registered name, a KeyFactory and a Mode. The entry
 * then pulls an IV and a key of its own sizes from the KeyFactory and builds the cipher through
 * JceEncryption. For two particular names it also discards keystream before returning the cipher.
 * Entry.NONE skips the KeyFactory and yields Encryption.NULL.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.elrorio.util.Checks;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class JceEncryptionFactory implements EncryptionFactory {

    /**
     * Index 1 prefixes the unknown-name error in requireEntry; index 0 opens toString.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    private final Map<String, Entry> entries;

    public JceEncryptionFactory(Entry... entries) {
        this.entries = new LinkedHashMap<String, Entry>();
        set(entries);
    }

    /**
     * Can be called after construction to add or replace entries, and returns this for chaining; a
     * null element fails when its name is read.
     */
    public JceEncryptionFactory set(Entry... entries) {
        for (Entry entry : entries) {
            // A repeated name replaces the earlier Entry but keeps its original slot, because
            // LinkedHashMap insertion order ignores re-insertion, so encryptions() keeps
            // first-registration order.
            this.entries.put(entry.name, entry);
        }
        return this;
    }

    @Override
    public List<String> encryptions() {
        // A fresh copy, so callers can change the list without altering the registry.
        return new ArrayList<String>(entries.keySet());
    }

    @Override
    public Encryption clientToServerEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException {
        // An unknown name fails in requireEntry with IllegalArgumentException before any key
        // material is requested.
        return requireEntry(name).clientToServer(keyFactory, mode);
    }

    @Override
    public Encryption serverToClientEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException {
        return requireEntry(name).serverToClient(keyFactory, mode);
    }

    public static class Entry {

        /**
         * Index 9 names NONE, 7 and 8 are the messages for the key and block length checks, 5 and
         * 6 are the names whose ciphers get keystream discarded, and 0 to 4 label toString.
         */
        private static final String[] STRINGS = {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };

        /**
         * Block length 8 and key length 1 pass the constructor checks, but neither override reads
         * them or calls the KeyFactory.
         */
        public static final Entry NONE = new Entry(STRINGS[9], "", null, 8, 1) {
            @Override
            public Encryption clientToServer(KeyFactory keyFactory, Mode mode) {
                return Encryption.NULL;
            }
            @Override
            public Encryption serverToClient(KeyFactory keyFactory, Mode mode) {
                return Encryption.NULL;
            }
        };

        public static Entry entryFor(String name, String algorithm, String provider, int blockLength, int keyLength) {
            return new Entry(name, algorithm, provider, blockLength, keyLength);
        }

        public static Entry entryFor(String name, String algorithm, Provider provider, int blockLength, int keyLength) {
            return new Entry(name, algorithm, provider, blockLength, keyLength);
        }

        public final String name;
        public final String algorithm;
        /**
         * Holds a provider name (String), a Provider instance or null; createEncryption chooses
         * the lookup from the runtime type.
         */
        public final Object provider;
        public final int blockLength;
        public final int keyLength;

        protected Entry(String name, String algorithm, Object provider, int blockLength, int keyLength) {
            Checks.checkNotNull(name);
            this.name = name;
            Checks.checkNotNull(algorithm);
            this.algorithm = algorithm;
            this.provider = provider;
            // Block length may be zero, which asks the KeyFactory for a zero-length IV; key length
            // must be positive.
            Checks.checkAtLeast(blockLength, 0L, STRINGS[8]);
            this.blockLength = blockLength;
            Checks.checkGreater(keyLength, 0L, STRINGS[7]);
            this.keyLength = keyLength;
        }

        public Encryption clientToServer(KeyFactory keyFactory, Mode mode) throws OperationException {
            try {
                // The IV is requested before the key. Mode.ENCRYPTION maps to Cipher.ENCRYPT_MODE
                // and every other mode to DECRYPT_MODE. Any failure, including one from the
                // KeyFactory, surfaces as OperationException.
                byte[] iv = keyFactory.ivClientToServer(blockLength);
                Encryption encryption = createEncryption(keyFactory.encryptionKeyClientToServer(keyLength), iv, mode == Mode.ENCRYPTION ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
                warmUp(encryption);
                return encryption;
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        public Encryption serverToClient(KeyFactory keyFactory, Mode mode) throws OperationException {
            try {
                // Mirrors clientToServer but uses the server-to-client IV and key.
                byte[] iv = keyFactory.ivServerToClient(blockLength);
                Encryption encryption = createEncryption(keyFactory.encryptionKeyServerToClient(keyLength), iv, mode == Mode.ENCRYPTION ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
                warmUp(encryption);
                return encryption;
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        @Override
        public String toString() {
            return STRINGS[2] + name + '\'' + STRINGS[1] + algorithm + '\'' + STRINGS[0] + provider + '\'' + STRINGS[4] + blockLength + STRINGS[3] + keyLength + '}';
        }

        private Encryption createEncryption(byte[] encryptionKey, byte[] iv, int cipherMode) throws Exception {
            // A provider that is neither a String nor a Provider, including null, falls through to
            // the last branch with a null provider name.
            if (provider instanceof String) {
                return JceEncryption.encryptionFor(algorithm, (String) provider, encryptionKey, iv, cipherMode);
            } else if (provider instanceof Provider) {
                return JceEncryption.encryptionFor(algorithm, (Provider) provider, encryptionKey, iv, cipherMode);
            } else {
                return JceEncryption.encryptionFor(algorithm, (String) null, encryptionKey, iv, cipherMode);
            }
        }

        private void warmUp(Encryption encryption) throws Exception {
            // Only the two names held at STRINGS[5] and STRINGS[6] get keystream discarded; every
            // other entry is returned untouched.
            if (STRINGS[5].equals(name)) {
                discardKeystream(encryption);
            } else if (STRINGS[6].equals(name)) {
                discardKeystream(encryption);
            }
        }

        private void discardKeystream(Encryption encryption) throws Exception {
            // Runs 1536 bytes through the cipher, writing back into the same array, and throws the
            // output away, so the cipher state is 1536 bytes along before the first packet.
            byte[] discard = new byte[1536];
            encryption.apply(discard, 0, discard.length, discard, 0);
        }

        // Strings are stored XOR-masked with a five-value repeating key.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

    }

    private Entry requireEntry(String name) {
        Entry entry = entries.get(name);
        if (null == entry) {
            // The message is the STRINGS[1] prefix followed by the requested name, which may be
            // null.
            throw new IllegalArgumentException(STRINGS[1] + name);
        }
        return entry;
    }

    @Override
    public String toString() {
        return STRINGS[0] + entries + '}';
    }

    // Strings are stored XOR-masked with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
