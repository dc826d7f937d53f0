/*
 * Dispatches signing and verification to one of several Signers, chosen by the algorithm name the
 * key itself reports. Entries are stored under their upper-cased name and looked up the same way,
 * so matching ignores case. A key whose algorithm has no entry fails with IllegalArgumentException
 * before any Signer runs.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.Checks;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * 将算法与公钥的关联存储在Map中，对传入的key的算法名称从map中查询
 * 相应的签名算法，然后调用公钥和私钥的签名方法和公钥验证方法
 *
 * Default {@link Signer} implementation that uses a {@link Map} of {@link Entry} with an
 * algorithm name and a corresponding {@link Signer} to perform sign and verify operations
 */
public class ComponentSigner implements Signer {

    // 维护keyName和能对这种类型的key加密解密的签名方法之间的关联
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    public ComponentSigner(Entry... entries) {
        set(entries);
    }

    /**
     * A later entry replaces an earlier one with the same name in any case, so "rsa" followed by
     * "RSA" keeps the second; returns this so calls can be chained.
     */
    public ComponentSigner set(Entry... entries) {
        for (Entry entry : entries) {
            this.entries.put(entry.algorithm.toUpperCase(), entry);
        }
        return this;
    }

    /**
     * The private key's getAlgorithm() picks the entry, and the chosen Signer's exceptions pass
     * through unchanged.
     */
    public Signature sign(byte[] challenge, PrivateKey privateKey) throws Exception {
        return findEntry(privateKey.getAlgorithm()).signer.sign(challenge, privateKey);
    }

    /**
     * Returns normally on success, and a failure is whatever the chosen Signer throws.
     */
    public void assertSignatureValid(byte[] challenge, PublicKey publicKey, Signature signature) throws Exception {
        findEntry(publicKey.getAlgorithm()).signer.assertSignatureValid(challenge, publicKey, signature);
    }

    public String toString() {
        return new StringBuilder()
                .append(strings[0])
                .append(entries)
                .append('}')
                .toString();
    }

    /**
     * Upper-cases the requested name to match the keys stored by set, while the original spelling
     * goes into the exception message.
     */
    private Entry findEntry(String algorithm) {
        Entry entry = entries.get(algorithm.toUpperCase());
        if (entry == null) {
            throw new IllegalArgumentException(strings[1] + algorithm);
        }
        return entry;
    }

    /**
     * A simple pair of algorithm name and its associated {@link Signer}
     */
    public static class Entry {

        public final String algorithm;
        public final Signer signer;

        /**
         * Each argument goes through Checks.checkNotNull before it is stored.
         */
        public Entry(String algorithm, Signer signer) {
            Checks.checkNotNull(algorithm);
            this.algorithm = algorithm;
            Checks.checkNotNull(signer);
            this.signer = signer;
        }

        public String toString() {
            return new StringBuilder()
                    .append(entryStrings[0])
                    .append(algorithm)
                    .append('\'')
                    .append(entryStrings[1])
                    .append(signer)
                    .append('}')
                    .toString();
        }

        private static final String[] entryStrings = new String[]{decodeEntryString("").intern(), decodeEntryString("").intern(),};

        /**
         * XORs each character with a five-entry key chosen by index modulo 5 and returns the
         * result; it runs only while entryStrings is built.
         */
        private static String decodeEntryString(String encoded) {
            {
                int[] key = {103, 58, 115, 124, 66};
                char[] c1 = encoded.toCharArray();
                for (int i = 0, c1_length = c1.length; i < c1_length; i = i + 1) {
                    c1[i] = (char) (c1[i] ^ key[i % 5]);
                }
                return new String(c1);
            }
        }
    }

    /**
     * Built once at class load: the first string begins toString, and the second begins the
     * message for an unknown algorithm.
     */
    private static final String[] strings = new String[]{decode("").intern(), decode("").intern()};

    /**
     * Applies the same per-character XOR as Entry's decoder, with its own five-entry key.
     */
    private static String decode(String encoded) {
        int[] key = {123, 3, 94, 27, 50};
        char[] c = encoded.toCharArray();
        for (int i = 0, c_length = c.length; i < c_length; i = i + 1) {
            c[i] = (char) (c[i] ^ key[i % 5]);
        }
        return new String(c);
    }
}
