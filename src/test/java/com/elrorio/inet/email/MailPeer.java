/*
 * Starts GreenMail with the named protocols on loopback dynamic ports, with one user. The TLS key
 * store that keytool generates is made once per JVM and reaches GreenMail through system
 * properties. clientContext builds client SSL contexts that either trust that store's certificate
 * or trust nothing. deliver drops a text message into the user's mailbox.
 */
package com.elrorio.inet.email;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The mail tests' peer: GreenMail on 127.0.0.1 on free ports, with one user and a TLS key store made here.
 */
public final class MailPeer {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String ADDRESS = "alice@localhost";
    private static final String STORE_PASSWORD = "changeit";
    private static File keyStore;

    private MailPeer() {
    }

    /**
     * @param protocols the servers to start, as GreenMail's ServerSetup names them
     */
    public static GreenMail start(String... protocols) throws Exception {
        // Runs before GreenMail is built, so the key store properties are in place before the
        // servers start.
        makeKeyStore();
        // Port 0 with dynamicPort() lets each server take a free port.
        GreenMail mail = new GreenMail(Arrays.stream(protocols)
                .map(protocol -> new ServerSetup(0, "127.0.0.1", protocol).dynamicPort()).toArray(ServerSetup[]::new));
        mail.start();
        mail.setUser(ADDRESS, USER, PASSWORD);
        return mail;
    }

    public static void deliver(GreenMail mail, String subject, String body) {
        // Stores the message straight in the user's mailbox, without a client session.
        mail.getUserManager().getUser(USER)
                .deliver(GreenMailUtil.createTextEmail(ADDRESS, "bob@localhost", subject, body, ServerSetup.SMTP));
    }

    /**
     * @return a client context that trusts the servers' certificate, or none when trusted is false
     */
    public static SSLContext clientContext(boolean trusted) throws Exception {
        // When trusted is false an empty store is loaded, so the trust manager accepts no
        // certificate and handshakes with the servers fail.
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (trusted) {
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
        } else {
            store.load(null, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * synchronized plus the null check create the key store once per JVM; later calls reuse the
     * same file.
     */
    private static synchronized void makeKeyStore() throws Exception {
        if (keyStore != null)
            return;
        File file = new File(Files.createTempDirectory("mail").toFile(), "server.p12");
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2")
                .inheritIO().start();
        // keytool must exit with 0; its output goes to the test console through inheritIO.
        assertEquals(0, keytool.waitFor());
        // GreenMail reads these two properties to find its TLS key store.
        System.setProperty("greenmail.tls.keystore.file", file.getPath());
        System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD);
        keyStore = file;
    }
}
