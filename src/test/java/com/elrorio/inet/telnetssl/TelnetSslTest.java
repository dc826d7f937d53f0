/*
 * Sets up a TLS path for the Telnet client: busybox telnetd on one port, and stunnel on another
 * port that accepts TLS with a self-signed EC certificate and forwards to telnetd. The certificate
 * goes alone into a PKCS12 trust store. The static port, trust store and process list are filled
 * once in startPeers and shared by both tests, and stopPeers destroys the processes. One test logs
 * in through TelnetSsl with that trust store and runs a command; the other connects without it and
 * expects a failure.
 */
package com.elrorio.inet.telnetssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetPeer;
import com.elrorio.inet.telnet.TelnetScript;
import com.elrorio.inet.telnet.TelnetTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TelnetSsl through stunnel4 (TLS, with a certificate made here by openssl) in front of busybox telnetd.
 */
class TelnetSslTest {

    /**
     * Holds the processes in start order so stopPeers can end both telnetd and stunnel.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static int port;
    private static Path trustStore;

    @BeforeAll
    static void startPeers(@TempDir Path dir) throws Exception {
        TelnetPeer.ensureUser();
        int telnetPort = TelnetPeer.freePort();
        processes.add(TelnetPeer.startTelnetd(dir, telnetPort));

        Path cert = dir.resolve("cert.pem");
        Path key = dir.resolve("key.pem");
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
                "ec_paramgen_curve:P-256", "-nodes", "-keyout", key.toString(), "-out", cert.toString(), "-subj",
                "/CN=127.0.0.1", "-days", "2").redirectErrorStream(true).start().waitFor(), "openssl failed");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading from null initialises an empty store before the certificate entry is added.
        trusted.load(null, null);
        try (InputStream in = Files.newInputStream(cert)) {
            trusted.setCertificateEntry("stunnel", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        trustStore = dir.resolve("trusted.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            // This password must match the one given to setServerCertificates in the login test.
            trusted.store(out, "secret".toCharArray());
        }

        port = TelnetPeer.freePort();
        Path config = dir.resolve("stunnel.conf");
        // foreground keeps stunnel as the child process, so Process.destroy stops it. The trailing
        // empty string ends the file with a newline.
        Files.writeString(config, String.join("\n", "foreground = yes", "pid =", "[telnet]",
                "accept = 127.0.0.1:" + port, "connect = 127.0.0.1:" + telnetPort, "cert = " + cert, "key = " + key,
                ""));
        // start polls stunnel's accept port, so both servers are reachable before any test runs.
        processes.add(TelnetPeer.start(dir, port, "/usr/bin/stunnel4", config.toString()));
    }

    @AfterAll
    static void stopPeers() {
        for (Process process : processes)
            process.destroy();
    }

    @Test
    void logsInAndRunsACommandOverTls() throws Exception {
        TelnetSsl telnet = new TelnetSsl("127.0.0.1", port);
        telnet.setServerCertificates(trustStore.toString(), "secret", "PKCS12");
        TelnetScript script = new TelnetScript(telnet, "\n");
        // The shell expands $((2*3)), so the output contains t6ls while the typed command text
        // does not. Finding t6ls proves the shell ran the command rather than echoing the input.
        TelnetTask echo = new TelnetTask(TelnetPeer.SHELL_PROMPT, "echo t$((2*3))ls", TelnetPeer.SHELL_PROMPT);
        // The tasks are added in the order of the login dialogue: user name, then password, then
        // the command.
        script.addTask(new TelnetTask("login: ", TelnetPeer.USER, "Password: "));
        script.addTask(new TelnetTask("Password: ", TelnetPeer.PASSWORD, TelnetPeer.SHELL_PROMPT));
        script.addTask(echo);
        telnet.connect();
        try {
            // Waits at most 200 × 50 ms, ten seconds, for the command's task to complete. The
            // connection is closed in finally even if the wait is interrupted.
            for (int i = 0; i < 200 && !echo.isComplete(); i++)
                Thread.sleep(50);
        } finally {
            telnet.disconnect();
        }
        assertTrue(echo.isComplete() && echo.getResponse().contains("t6ls"), String.valueOf(echo.getResponse()));
    }

    @Test
    void refusesAServerItDoesNotTrust() {
        // No trust store is set here, so the self-signed certificate is not accepted and connect
        // must end in a TelnetException.
        assertThrows(TelnetException.class, () -> new TelnetSsl("127.0.0.1", port).connect());
    }
}
