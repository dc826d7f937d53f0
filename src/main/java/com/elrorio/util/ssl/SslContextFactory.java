/*
 * Builds SSLContext instances from private keys, certificate chains, trusted certificates or key
 * stores. Each input is loaded into a fresh KeyStore and turned into key and trust managers.
 * Provider-based overloads end in contextFor(Provider, ...), where SecurityProviders supplies
 * provider, store and random according to a fips flag. Overloads without the flag read it from
 * SecurityProviders.isFipsEnabled(). The systemContextFor family uses platform defaults and direct
 * init. The class also lists supported protocols and cipher suites, and can seed a session cache
 * for resumption.
 */
package com.elrorio.util.ssl;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.security.SecurityProviders;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@ApiMarker
public class SslContextFactory {

    /**
     * By use: index 4 is the SSLContext protocol, 3 the KeyStore type for system contexts, 2 the
     * manager factory algorithm for provider contexts, 5 the key alias, and 1 and 0 the cache
     * field and method used by reuseSession.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Null provider means platform lookup. Without FIPS the context is initialized directly. With
     * FIPS the context, managers and random go to HandshakeTask on a daemon thread, and the
     * context is returned once runOnDaemonThread returns.
     */
    public static SSLContext contextFor(
            Provider provider, KeyManager[] km, TrustManager[] tm, SecureRandom r, boolean fips) throws Exception {
        SSLContext context = provider != null ?
                SSLContext.getInstance(STRINGS[4], provider) :
                SSLContext.getInstance(STRINGS[4]);
        if (!fips) {
            context.init(km, tm, r);
        }
        if (fips) {
            SecurityProviders.runOnDaemonThread(new HandshakeTask(context, km, tm, r));
        }
        return context;
    }

    /**
     * The key entry and the trusted certificates share one store, so both factories read from it.
     * Provider, store and random all follow the fips flag.
     */
    public static SSLContext contextFor(
            PrivateKey key, Certificate[] sc, Certificate[] tc, boolean fips) throws Exception {

        Provider provider = SecurityProviders.newProvider(fips);
        KeyStore keyStore = SecurityProviders.newKeyStore(fips);
        addKey(keyStore, key, sc);
        addTrustedCertificates(keyStore, tc);

        return contextFor(provider,
                keyManagersFor(provider, keyStore, fips),
                trustManagersFor(provider, keyStore, fips),
                SecurityProviders.newSecureRandom(fips), fips);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] sc, Certificate[] tc) throws Exception {
        return contextFor(key, sc, tc, SecurityProviders.isFipsEnabled());
    }

    /**
     * The given TrustManager is used alone in a one-element array; the store holds only the key.
     */
    public static SSLContext contextFor(PrivateKey key, Certificate[] sc, TrustManager t, boolean fips) throws Exception {

        Provider provider = SecurityProviders.newProvider(fips);
        KeyStore keyStore = SecurityProviders.newKeyStore(fips);
        addKey(keyStore, key, sc);

        return contextFor(provider,
                keyManagersFor(provider, keyStore, fips),
                new TrustManager[]{ t },
                SecurityProviders.newSecureRandom(fips), fips);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] sc, TrustManager t) throws Exception {
        return contextFor(key, sc, t, SecurityProviders.isFipsEnabled());
    }

    /**
     * Null trust managers leave trust to the defaults chosen when the context is initialized.
     */
    public static SSLContext contextFor(PrivateKey key, Certificate[] sc, boolean fips) throws Exception {

        Provider provider = SecurityProviders.newProvider(fips);
        KeyStore keyStore = SecurityProviders.newKeyStore(fips);
        addKey(keyStore, key, sc);

        return contextFor(provider,
                keyManagersFor(provider, keyStore, fips),
                null,
                SecurityProviders.newSecureRandom(fips), fips);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] sc) throws Exception {
        return contextFor(key, sc, SecurityProviders.isFipsEnabled());
    }

    /**
     * Passes null key managers, leaving key selection to the context's defaults.
     */
    public static SSLContext contextFor(Certificate[] tc, boolean fips) throws Exception {

        Provider provider = SecurityProviders.newProvider(fips);
        KeyStore keyStore = SecurityProviders.newKeyStore(fips);
        addTrustedCertificates(keyStore, tc);

        return contextFor(provider,
                null,
                trustManagersFor(provider, keyStore, fips),
                SecurityProviders.newSecureRandom(fips), fips);
    }

    public static SSLContext contextFor(Certificate[] tc) throws Exception {
        return contextFor(tc, SecurityProviders.isFipsEnabled());
    }

    /**
     * Takes the first key entry in alias order; the password unlocks only that key.
     * Checks.checkNotNull rejects a store with no key entry. Only certificate entries of tks are
     * collected, and key entries there are skipped. The items are copied into a fresh store tied
     * to the fips flag.
     */
    public static SSLContext contextFor(KeyStore kks, String password,
                                        KeyStore tks, boolean fips) throws Exception {
        PrivateKey key = null;
        Certificate[] chain = null;
        Enumeration<String> keysAliases = kks.aliases();
        while (keysAliases.hasMoreElements()) {
            String alias = keysAliases.nextElement();
            if (kks.isKeyEntry(alias)) {
                // A ClassCastException results if the first key entry holds something other than a
                // PrivateKey.
                key = (PrivateKey) kks.getKey(alias, password.toCharArray());
                chain = kks.getCertificateChain(alias);
                break;
            }
        }
        Checks.checkNotNull(key);
        Checks.checkNotNull(chain);

        List<Certificate> cs = new LinkedList<>();
        Enumeration<String> trustAliases = tks.aliases();
        while (trustAliases.hasMoreElements()) {
            String alias = trustAliases.nextElement();
            if (tks.isCertificateEntry(alias)) {
                cs.add(tks.getCertificate(alias));
            }
        }
        return contextFor(key, chain, cs.toArray(new Certificate[0]), fips);
    }

    public static SSLContext contextFor(KeyStore kks, String password,
                                        KeyStore tks) throws Exception {
        return contextFor(kks, password, tks, SecurityProviders.isFipsEnabled());
    }

    /**
     * Same first-key search as above, with no trust store, so trust falls to the defaults.
     */
    public static SSLContext contextFor(KeyStore kks, String password,
                                        boolean fips) throws Exception {
        PrivateKey key = null;
        Certificate[] chain = null;
        Enumeration<String> aliases = kks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (kks.isKeyEntry(alias)) {
                key = (PrivateKey) kks.getKey(alias, password.toCharArray());
                chain = kks.getCertificateChain(alias);
                break;
            }
        }
        Checks.checkNotNull(key);
        Checks.checkNotNull(chain);
        return contextFor(key, chain, fips);
    }

    public static SSLContext contextFor(KeyStore kks, String password) throws Exception {
        return contextFor(kks, password, SecurityProviders.isFipsEnabled());
    }

    /**
     * Null managers on both sides; only provider and random follow the fips flag.
     */
    public static SSLContext defaultContext(boolean fips) throws Exception {
        Provider provider = SecurityProviders.newProvider(fips);

        return contextFor(
                provider,
                null,
                null,
                SecurityProviders.newSecureRandom(fips),
                fips
        );
    }

    public static SSLContext defaultContext() throws Exception {
        return defaultContext(SecurityProviders.isFipsEnabled());
    }

    /**
     * Always uses platform lookup, a fresh SecureRandom and direct init, never the FIPS path.
     */
    public static SSLContext systemContextFor(KeyManager[] km, TrustManager[] tm) throws Exception {

        SSLContext context = SSLContext.getInstance(STRINGS[4]);

        context.init(km, tm, new SecureRandom());

        return context;
    }

    /**
     * Same key and certificate extraction as contextFor(KeyStore, String, KeyStore, boolean), but
     * it builds a platform context.
     */
    public static SSLContext systemContextFor(KeyStore kks, String password,
                                              KeyStore tks) throws Exception {
        PrivateKey key = null;
        Certificate[] chain = null;
        Enumeration<String> keysAliases = kks.aliases();
        while (keysAliases.hasMoreElements()) {
            String alias = keysAliases.nextElement();
            if (kks.isKeyEntry(alias)) {
                key = (PrivateKey) kks.getKey(alias, password.toCharArray());
                chain = kks.getCertificateChain(alias);
                break;
            }
        }
        Checks.checkNotNull(key);
        Checks.checkNotNull(chain);

        List<Certificate> cs = new LinkedList<>();
        Enumeration<String> trustAliases = tks.aliases();
        while (trustAliases.hasMoreElements()) {
            String alias = trustAliases.nextElement();
            if (tks.isCertificateEntry(alias)) {
                cs.add(tks.getCertificate(alias));
            }
        }
        return systemContextFor(key, chain, cs.toArray(new Certificate[0]));
    }

    public static SSLContext systemContextFor(KeyStore kks, String password) throws Exception {
        PrivateKey key = null;
        Certificate[] chain = null;
        Enumeration<String> aliases = kks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (kks.isKeyEntry(alias)) {
                key = (PrivateKey) kks.getKey(alias, password.toCharArray());
                chain = kks.getCertificateChain(alias);
                break;
            }
        }
        Checks.checkNotNull(key);
        Checks.checkNotNull(chain);
        return systemContextFor(key, chain);
    }

    public static SSLContext systemContextFor(
            PrivateKey key, Certificate[] sc, Certificate[] tc) throws Exception {

        // load(null, null) creates an empty in-memory store. KeyStore rejects setKeyEntry until
        // the store is loaded.
        KeyStore keyStore = KeyStore.getInstance(STRINGS[3]);
        keyStore.load(null, null);
        addKey(keyStore, key, sc);
        addTrustedCertificates(keyStore, tc);

        // A null provider and fips false make both factories use platform default algorithms and
        // direct init.
        return systemContextFor(
                keyManagersFor(null, keyStore, false),
                trustManagersFor(null, keyStore, false)
        );
    }

    public static SSLContext systemContextFor(PrivateKey key, Certificate[] sc, TrustManager t) throws Exception {

        KeyStore keyStore = KeyStore.getInstance(STRINGS[3]);
        keyStore.load(null, null);
        addKey(keyStore, key, sc);

        return systemContextFor(
                keyManagersFor(null, keyStore, false),
                new TrustManager[]{ t }
        );
    }

    public static SSLContext systemContextFor(PrivateKey key, Certificate[] sc) throws Exception {

        KeyStore keyStore = KeyStore.getInstance(STRINGS[3]);
        keyStore.load(null, null);
        addKey(keyStore, key, sc);

        return systemContextFor(
                keyManagersFor(null, keyStore, false),
                null
        );
    }

    /**
     * Goes through contextFor with a null provider and fips false: platform SSLContext and direct
     * init with null managers.
     */
    public static SSLContext systemContext() throws Exception {
        return contextFor(null,
                null,
                null,
                new SecureRandom(), false);
    }

    /**
     * Any failure while building the context yields an empty array, so callers cannot tell failure
     * from an empty result.
     */
    public static String[] supportedProtocols(boolean fips) {
        try {
            return defaultContext(fips).getSupportedSSLParameters().getProtocols();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedProtocols() {
        return supportedProtocols(SecurityProviders.isFipsEnabled());
    }

    public static String[] supportedCipherSuites(boolean fips) {
        try {
            String[] ciphers = defaultContext(fips).getSupportedSSLParameters().getCipherSuites();
            // Sorted with CipherSuiteComparator, so preferred-token suites come first and
            // fallback-marker suites later.
            return ArrayUtils.sort(ciphers, new CipherSuiteComparator());
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedCipherSuites() {
        return supportedCipherSuites(SecurityProviders.isFipsEnabled());
    }

    // Puts the session of the first socket into the session context's internal cache,
    // keyed by the peer address and port of the second socket, so that it can be resumed.
    public static SSLSocket reuseSession(SSLSocket s, SSLSocket ss) throws Exception {
        // The cache key comes from the peer IP text and port of ss, lower-cased. The cast requires
        // ss to have an InetSocketAddress peer.
        InetAddress addr = ((InetSocketAddress) ss.getRemoteSocketAddress()).getAddress();
        String target = addr.getHostAddress() + "" + ss.getPort();
        target = target.toLowerCase();

        SSLSession session = s.getSession();
        SSLSessionContext sessionContext = session.getSessionContext();
        // getDeclaredField and getDeclaredMethod search only the concrete class, so
        // NoSuchFieldException or NoSuchMethodException propagates if the member is declared
        // elsewhere. setAccessible lets the call reach non-public members.
        Field cacheField = sessionContext.getClass().getDeclaredField(STRINGS[1]);
        cacheField.setAccessible(true);
        Object sessionCache = cacheField.get(sessionContext);
        Method putMethod = sessionCache.getClass().getDeclaredMethod(STRINGS[0], Object.class, Object.class);
        putMethod.setAccessible(true);
        // Stores the session of s under the key derived from ss; ss is returned so calls can be
        // chained.
        putMethod.invoke(sessionCache, target, session);

        return ss;
    }


    /**
     * With a provider, the factory algorithm is STRINGS[2] from that provider; otherwise it is the
     * platform default. The empty password matches the one addKey stores the key with, which the
     * factory needs to recover the key.
     */
    private static KeyManager[] keyManagersFor(Provider provider, KeyStore keys, boolean fips) throws Exception {
        KeyManagerFactory factory = provider != null ?
                KeyManagerFactory.getInstance(STRINGS[2], provider) :
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (!fips) {
            factory.init(keys, new char[]{});
        }
        if (fips) {
            SecurityProviders.runOnDaemonThread(new KeyManagerTask(factory, keys));
        }
        // getKeyManagers throws IllegalStateException on an uninitialized factory. In FIPS mode,
        // KeyManagerTask must therefore have run init by the time runOnDaemonThread returns.
        return factory.getKeyManagers();
    }

    /**
     * Mirrors keyManagersFor. init with the store makes its certificate entries the trust anchors.
     */
    private static TrustManager[] trustManagersFor(Provider provider, KeyStore keys, boolean fips) throws Exception {
        TrustManagerFactory factory = provider != null ?
                TrustManagerFactory.getInstance(STRINGS[2], provider) :
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (!fips) {
            factory.init(keys);
        }
        if (fips) {
            SecurityProviders.runOnDaemonThread(new TrustManagerTask(factory, keys));
        }
        // As in keyManagersFor, the FIPS task must have initialized the factory before
        // getTrustManagers runs.
        return factory.getTrustManagers();
    }

    /**
     * Fixed alias and empty password: a second call on the same store replaces the entry. Every
     * caller builds a new store, so each store holds one key.
     */
    private static void addKey(KeyStore keyStore, PrivateKey key, Certificate... chain) throws KeyStoreException {
        keyStore.setKeyEntry(STRINGS[5], key, new char[] {}, chain);
    }

    /**
     * A random UUID alias per certificate keeps entries from overwriting each other. An empty
     * array adds nothing.
     */
    private static void addTrustedCertificates(KeyStore keyStore, Certificate... tc) throws KeyStoreException {
        for (Certificate c : tc) {
            keyStore.setCertificateEntry(UUID.randomUUID().toString().replace("", ""), c);
        }
    }

    // Strings are kept XOR-encoded in the class file
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only static methods are offered, so instances are not created.
     */
    private SslContextFactory() {
        // empty
    }

}
