/*
 * Maps SSH MAC names to Entry records, each of which builds a JceMac for one direction of a
 * connection. A caller passes a registered name and a KeyFactory. The entry asks the KeyFactory
 * for an integrity key of its keyLength and hands it to JceMac.macFor, with its digestLength as
 * the output size. Entries live in a LinkedHashMap keyed by name, and Entry.NONE returns Mac.NULL
 * without touching the KeyFactory.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.elrorio.util.Checks;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JceMacFactory implements MacFactory {

    /**
     * Index 0 prefixes the unknown-name error; index 1 opens toString.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    private final Map<String, Entry> entries;

    public JceMacFactory(Entry... entries) {
        this.entries = new LinkedHashMap<String, Entry>();
        set(entries);
    }

    public JceMacFactory set(Entry... entries) {
        for (Entry entry : entries) {
            // A repeated name replaces the earlier Entry but keeps its original slot in the
            // insertion order that macs() returns; a null element fails when its name is read.
            this.entries.put(entry.name, entry);
        }
        return this;
    }

    @Override
    public List<String> macs() {
        // A fresh copy in registration order; changing it does not alter the factory.
        return new ArrayList<String>(entries.keySet());
    }

    @Override
    public Mac clientToServerMacFor(String name, KeyFactory keyFactory) throws OperationException {
        // An unknown name fails with IllegalArgumentException from requireEntry before any key is
        // derived.
        return requireEntry(name).clientToServer(keyFactory);
    }

    @Override
    public Mac serverToClientMacFor(String name, KeyFactory keyFactory) throws OperationException {
        return requireEntry(name).serverToClient(keyFactory);
    }

    public static class Entry {

        /**
         * Index 7 names NONE, 0 and 1 are the key and digest length check messages, and 2 to 6
         * label toString.
         */
        private static final String[] STRINGS = {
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
         * Digest and key length 1 pass the positive checks, but neither override reads them or
         * calls the KeyFactory.
         */
        public static final Entry NONE = new Entry(STRINGS[7], "", null, 1, 1) {
            @Override
            public Mac clientToServer(KeyFactory keyFactory) {
                return Mac.NULL;
            }
            @Override
            public Mac serverToClient(KeyFactory keyFactory) {
                return Mac.NULL;
            }
        };

        public static Entry entryFor(String name, String algorithm, String provider, int digestLength, int keyLength) {
            return new Entry(name, algorithm, provider, digestLength, keyLength);
        }

        public static Entry entryFor(String name, String algorithm, Provider provider, int digestLength, int keyLength) {
            return new Entry(name, algorithm, provider, digestLength, keyLength);
        }

        public final String name;
        public final String algorithm;
        /**
         * Holds a provider name, a Provider instance or null; createMac picks the lookup from the
         * runtime type.
         */
        public final Object provider;
        public final int digestLength;
        public final int keyLength;

        protected Entry(String name, String algorithm, Object provider, int digestLength, int keyLength) {
            Checks.checkNotNull(name);
            this.name = name;
            Checks.checkNotNull(algorithm);
            this.algorithm = algorithm;
            this.provider = provider;
            // Both lengths must be positive. digestLength also becomes JceMac's output size, so a
            // value above the algorithm's MAC length passes here but fails JceMac's constructor
            // check when the Mac is built.
            Checks.checkGreater(digestLength, 0L, STRINGS[1]);
            this.digestLength = digestLength;
            Checks.checkGreater(keyLength, 0L, STRINGS[0]);
            this.keyLength = keyLength;
        }

        public Mac clientToServer(KeyFactory keyFactory) throws OperationException {
            try {
                // Any failure from the KeyFactory or from building the Mac surfaces as
                // OperationException.
                return createMac(keyFactory.integrityKeyClientToServer(keyLength));
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        public Mac serverToClient(KeyFactory keyFactory) throws OperationException {
            try {
                // Same as clientToServer, but uses the server-to-client integrity key.
                return createMac(keyFactory.integrityKeyServerToClient(keyLength));
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        @Override
        public String toString() {
            return STRINGS[4] + name + '\'' + STRINGS[3] + algorithm + '\'' + STRINGS[5] + provider + '\'' + STRINGS[6] + digestLength + STRINGS[2] + keyLength + '}';
        }

        private Mac createMac(byte[] integrityKey) throws Exception {
            // Any provider value other than a String or a Provider, including null, takes the last
            // branch with a null name, which JceMac resolves through the default Mac.getInstance
            // lookup.
            if (provider instanceof String) {
                return JceMac.macFor(algorithm, (String) provider, integrityKey, digestLength);
            } else if (provider instanceof Provider) {
                return JceMac.macFor(algorithm, (Provider) provider, integrityKey, digestLength);
            } else {
                return JceMac.macFor(algorithm, (String) null, integrityKey, digestLength);
            }
        }

        // Strings are stored XOR-masked with a five-value repeating key.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 70;
                        break;
                    default:
                        key = 126;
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
            // The message is the STRINGS[0] prefix followed by the requested name.
            throw new IllegalArgumentException(STRINGS[0] + name);
        }
        return entry;
    }

    @Override
    public String toString() {
        return STRINGS[1]
                + entries
                + '}';
    }

    // Strings are stored XOR-masked with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
