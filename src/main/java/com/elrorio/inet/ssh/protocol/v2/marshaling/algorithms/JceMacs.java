/*
 * Registers HMAC algorithms in a JceMacFactory, bound to a security provider given by name, by
 * Provider object, or taken from SecurityProviders.getDefaultProvider(). Every init overload walks
 * its Entry values in order, and each Entry builds a provider-specific JceMacFactory.Entry that it
 * hands to factory.set. The same factory comes back, so calls can be chained. The grouped methods
 * differ only in which fixed entries they pass and in what order. The static fields are set up top
 * to bottom, so strings is filled before the entries that read it.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.security.SecurityProviders;

import java.security.Provider;

public class JceMacs {

    /**
     * Goes to the String or Provider overload according to the declared type of
     * getDefaultProvider().
     */
    public static JceMacFactory init(JceMacFactory factory, Entry... entries) {
        return init(factory, SecurityProviders.getDefaultProvider(), entries);
    }

    /**
     * Entries are applied in array order. With no entries the factory is returned untouched.
     */
    public static JceMacFactory init(JceMacFactory factory, String provider, Entry... entries) {
        for (Entry entry: entries)
            entry.update(factory, provider);

        return factory;
    }

    public static JceMacFactory init(JceMacFactory factory, Provider provider, Entry... entries) {
        for (Entry entry: entries)
            entry.update(factory, provider);

        return factory;
    }

    public static JceMacFactory initRequired(JceMacFactory factory) {
        return initRequired(factory, SecurityProviders.getDefaultProvider());
    }

    public static JceMacFactory initRequired(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA1);
    }

    public static JceMacFactory initRequired(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA1);
    }

    public static JceMacFactory initRecommended(JceMacFactory factory) {
        return initRecommended(factory, SecurityProviders.getDefaultProvider());
    }

    public static JceMacFactory initRecommended(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA2_256, HMAC_SHA1_96);
    }

    public static JceMacFactory initRecommended(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA2_256, HMAC_SHA1_96);
    }

    public static JceMacFactory initOptional(JceMacFactory factory) {
        return initOptional(factory, SecurityProviders.getDefaultProvider());
    }

    public static JceMacFactory initOptional(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96, HMAC_MD5, HMAC_MD5_96);
    }

    public static JceMacFactory initOptional(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96, HMAC_MD5, HMAC_MD5_96);
    }

    /**
     * Chains the three default-provider groups, so entries are set in this order: HMAC_SHA1,
     * HMAC_SHA2_256, HMAC_SHA1_96, then the five optional ones.
     */
    public static JceMacFactory initAll(JceMacFactory factory) {
        return initOptional(initRecommended(initRequired(factory)));
    }

    public static JceMacFactory initAllClient(JceMacFactory factory) {
        return initAllClient(factory, SecurityProviders.getDefaultProvider());
    }

    public static JceMacFactory initAllClient(JceMacFactory factory, String provider) {
        // Sets all eight HMAC entries in client preference order, then adds
        // JceMacFactory.Entry.NONE. The value returned by that last set call is the result.
        return init(factory, provider, HMAC_MD5, HMAC_SHA2_256_96, HMAC_SHA2_256, HMAC_SHA2_512_96,
                HMAC_SHA2_512, HMAC_SHA1_96, HMAC_SHA1, HMAC_MD5_96).set(JceMacFactory.Entry.NONE);
    }

    public static JceMacFactory initAllClient(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_MD5, HMAC_SHA2_256_96, HMAC_SHA2_256, HMAC_SHA2_512_96,
                HMAC_SHA2_512, HMAC_SHA1_96, HMAC_SHA1, HMAC_MD5_96).set(JceMacFactory.Entry.NONE);
    }

    /**
     * Uses the default provider only. It passes six entries with no MD5 variants and adds no NONE
     * entry.
     */
    public static JceMacFactory initFipsClient(JceMacFactory factory) {
        return init(factory, SecurityProviders.getDefaultProvider(), HMAC_SHA2_256, HMAC_SHA2_256_96,
                HMAC_SHA2_512, HMAC_SHA2_512_96, HMAC_SHA1, HMAC_SHA1_96);
    }

    // must be initialized before the entries below, which use it
    private static final String[] strings = new String[12];

    static {
        String[] oldStrings = {"", "", "", "", "", "", "", "", "", "", "", ""};

        for (int n = 0; n < oldStrings.length; n++) {
            char[] oldString = oldStrings[n].toCharArray();
            int oldLength = oldString.length;

            for (int i = 0; i < oldLength; i++)
                oldString[i] = (char) (oldString[i] ^ ((i % 5 == 0) ? 74 : ((i % 5 == 1) ? 92 : ((i % 5 == 2) ? 120 : ((i % 5 == 3) ? 57 : 30)))));

            strings[n] = new String(oldString).intern();
        }
    }

    /**
     * The arguments are name, algorithm, provider, digest length and key length, in bytes. The _96
     * variants output 96 bits, which is 96 / 8 = 12 bytes, but keep the full key length, for
     * example 12 and 20 for HMAC_SHA1_96.
     */
    public static final Entry HMAC_SHA1 = new Entry(strings[3], strings[11], SecurityProviders.getDefaultProvider(), 20, 20);
    public static final Entry HMAC_SHA1_96 = new Entry(strings[10], strings[11], SecurityProviders.getDefaultProvider(), 12, 20);

    public static final Entry HMAC_MD5 = new Entry(strings[4], strings[1], SecurityProviders.getDefaultProvider(), 16, 16);
    public static final Entry HMAC_MD5_96 = new Entry(strings[2], strings[1], SecurityProviders.getDefaultProvider(), 12, 16);

    public static final Entry HMAC_SHA2_256 = new Entry(strings[8], strings[0], SecurityProviders.getDefaultProvider(), 32, 32);
    public static final Entry HMAC_SHA2_256_96 = new Entry(strings[5], strings[0], SecurityProviders.getDefaultProvider(), 12, 32);

    public static final Entry HMAC_SHA2_512 = new Entry(strings[6], strings[7], SecurityProviders.getDefaultProvider(), 64, 64);
    public static final Entry HMAC_SHA2_512_96 = new Entry(strings[9], strings[7], SecurityProviders.getDefaultProvider(), 12, 64);

    /**
     * ALL holds the eight entries; FIPS holds the six without MD5.
     */
    public static final Entry[] ALL = {HMAC_SHA1, HMAC_SHA1_96, HMAC_MD5, HMAC_MD5_96, HMAC_SHA2_256, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96};
    public static final Entry[] FIPS =  {HMAC_SHA1, HMAC_SHA1_96, HMAC_SHA2_256, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96};

    private JceMacs() {
    }

    /**
     * The provider passed to the constructor is not used by update. Each update call builds a
     * fresh JceMacFactory.Entry from this entry's name, algorithm and lengths plus the provider
     * given to that call.
     */
    public static class Entry extends JceMacFactory.Entry {

        public Entry(String name, String algorithm, Object provider, int digestLength, int keyLength) {
            super(name, algorithm, provider, digestLength, keyLength);
        }

        public JceMacFactory update(JceMacFactory factory, String provider) {
            JceMacFactory.Entry jce = JceMacFactory.Entry.entryFor(name, algorithm, provider, digestLength, keyLength);
            return factory.set(jce);
        }

        public JceMacFactory update(JceMacFactory factory, Provider provider) {
            JceMacFactory.Entry jce = JceMacFactory.Entry.entryFor(name, algorithm, provider, digestLength, keyLength);
            return factory.set(jce);
        }

    }

}
