/*
 * Lists JCE-backed ciphers as name, transformation, block length and key length, and fills a
 * JceEncryptionFactory with chosen sets of them. Each init method calls set once per entry in
 * argument order and returns the same factory, so calls can be chained. initAll starts from the
 * two entries of initRequired, while initAllClient lists the counter modes first and adds the
 * "none" entry last.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.security.SecurityProviders;

import java.security.Provider;

/**
 * The ciphers of RFC 4253 section 6.3 and RFC 4344 that the JCE serves: name, transformation, block and key length.
 */
public class JceEncryptions {

    /**
     * All lengths are in bytes. The three CTR entries differ only in key length, 16, 24 and 32,
     * and share the AES block length of 16.
     */
    public static final Entry AES128_CTR = new Entry("aes128-ctr", "AES/CTR/NoPadding", 16, 16);
    public static final Entry AES192_CTR = new Entry("aes192-ctr", "AES/CTR/NoPadding", 16, 24);
    public static final Entry AES256_CTR = new Entry("aes256-ctr", "AES/CTR/NoPadding", 16, 32);
    public static final Entry AES128_CBC = new Entry("aes128-cbc", "AES/CBC/NoPadding", 16, 16);
    public static final Entry AES256_CBC = new Entry("aes256-cbc", "AES/CBC/NoPadding", 16, 32);
    public static final Entry TRIPLE_DES_CBC = new Entry("3des-cbc", "DESede/CBC/NoPadding", 8, 24);

    /**
     * Builds one factory entry per argument with the given provider and returns the factory it was
     * passed.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, Provider provider, Entry... entries) {
        for (Entry entry : entries) {
            factory.set(JceEncryptionFactory.Entry.entryFor(entry.name, entry.algorithm, provider, entry.blockLength, entry.keyLength));
        }
        return factory;
    }

    /** @return the factory with 3des-cbc, which RFC 4253 requires, and the recommended aes128-cbc */
    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory) {
        return init(factory, SecurityProviders.getDefaultProvider(), TRIPLE_DES_CBC, AES128_CBC);
    }

    public static JceEncryptionFactory initAll(JceEncryptionFactory factory) {
        // Runs initRequired first, so 3des-cbc and aes128-cbc are set before the three CTR modes
        // and aes256-cbc.
        return init(initRequired(factory), SecurityProviders.getDefaultProvider(), AES128_CTR, AES192_CTR, AES256_CTR, AES256_CBC);
    }

    /** @return the factory with every cipher, the counter modes first, and "none" last */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory) {
        return init(factory, SecurityProviders.getDefaultProvider(), AES128_CTR, AES192_CTR, AES256_CTR, AES128_CBC, AES256_CBC,
                TRIPLE_DES_CBC).set(JceEncryptionFactory.Entry.NONE);
    }

    private JceEncryptions() {
    }

    public static class Entry {

        public final String name;
        public final String algorithm;
        public final int blockLength;
        public final int keyLength;

        public Entry(String name, String algorithm, int blockLength, int keyLength) {
            this.name = name;
            this.algorithm = algorithm;
            this.blockLength = blockLength;
            this.keyLength = keyLength;
        }
    }
}
