/*
 * Runs real TLS handshakes over loopback sockets to check PayloadInputStream and
 * PayloadOutputStream, SslParameters and CipherSuites. One side is always an SSLEngine driven by
 * Flags, and the other is either another such engine or a plain JSSE socket. Both contexts come
 * from one self-signed localhost certificate: the server presents it, and the client trusts it but
 * has no certificate of its own. In each socket test the server side runs in a CompletableFuture
 * on another thread, and get() at the end collects its result, so server-side failures fail the
 * test. The payload streams of one side share a single Flags instance.
 */
package com.elrorio.util.ssl;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import static org.junit.jupiter.api.Assertions.*;

class SslTest {

    /**
     * Built once in makeContexts and shared by every test.
     */
    private static SSLContext serverContext;
    private static SSLContext clientContext;

    @BeforeAll
    @SuppressWarnings("deprecation")
    static void makeContexts() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // The certificate is self-signed for CN=localhost and valid from one minute ago to one day
        // ahead; parsing the encoding again gives a platform certificate object for the key store.
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(generator.generate(keys.getPrivate()).getEncoded()));

        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty store, and entries can only be set after it.
        store.load(null, null);
        // The same certificate serves as the server's chain and as a trusted entry, so the
        // client's trust manager accepts the server's certificate.
        store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[]{certificate});
        store.setCertificateEntry("trusted", certificate);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "pw".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        // The server context gets only key managers and the client context only trust managers, so
        // the client has no certificate to offer; the null parts fall back to the platform
        // defaults.
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
    }

    /**
     * One read may return fewer bytes than asked for, so this loops until length bytes have
     * arrived; a non-positive count fails the test instead of looping forever at end of stream.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int offset = 0; offset < length; ) {
            int count = in.read(data, offset, length - offset);
            assertTrue(count > 0, "stream ended after " + offset + " bytes");
            offset += count;
        }
        return data;
    }

    @ParameterizedTest
    @ValueSource(strings = {"TLSv1.2", "TLSv1.3"})
    @Timeout(30)
    void payloadStreamsCarryBytesBothWaysThroughARealHandshake(String protocol) throws Exception {
        // 100000 bytes from a fixed seed span several TLS records, since each record holds at most
        // 16384 bytes of plaintext.
        byte[] payload = new byte[100000];
        new Random(7).nextBytes(payload);
        // Port 0 picks a free port, and a backlog of 1 is enough for the one client.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    SSLEngine engine = serverContext.createSSLEngine();
                    // Server mode with neither need nor want for client authentication, and only
                    // the protocol under test enabled, so the handshake must settle on it.
                    new SslParameters(false, false, null, new String[]{protocol}).configure(engine);
                    Flags session = new Flags(engine, socket.getInputStream(), socket.getOutputStream());
                    InputStream in = new PayloadInputStream(session);
                    // Reads the full payload, then answers with four ASCII bytes on the same
                    // session.
                    byte[] data = readFully(in, payload.length);
                    new PayloadOutputStream(session).write("done".getBytes(StandardCharsets.US_ASCII));
                    // the client's closing message ends the payload stream
                    assertEquals(-1, in.read());
                    return data;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                SSLEngine engine = clientContext.createSSLEngine("localhost", listener.getLocalPort());
                // Without arguments, CipherSuites puts the engine into client mode and keeps the
                // default suites, as the last test shows.
                new CipherSuites().configure(engine);
                Flags session = new Flags(engine, socket.getInputStream(), socket.getOutputStream());
                OutputStream out = new PayloadOutputStream(session);
                // The single-byte write and the array write cover both write paths of
                // PayloadOutputStream.
                out.write(payload[0]);
                out.write(payload, 1, payload.length - 1);
                assertEquals("done", new String(readFully(new PayloadInputStream(session), 4), StandardCharsets.US_ASCII));
                // The negotiated protocol is the only one the server allowed.
                assertEquals(protocol, engine.getSession().getProtocol());
                out.close();
                // Closing the payload output ends the session for writing, so a later write fails.
                assertThrows(IOException.class, () -> out.write(1));
            }
            // get() rethrows any server-side failure; otherwise the server must have received
            // every byte in order.
            assertArrayEquals(payload, received.get());
        }
    }

    /** need=true refuses a client without a certificate; want=true alone asks for one and goes on without it. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    @Timeout(30)
    void clientAuthenticationIsRequiredOnlyWhenNeeded(boolean need) throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Integer> server = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    SSLEngine engine = serverContext.createSSLEngine();
                    new SslParameters(need, !need, null, new String[]{"TLSv1.2"}).configure(engine);
                    // The want flag set through SslParameters is read back from the engine itself.
                    assertEquals(!need, engine.getWantClientAuth());
                    // The server returns the first payload byte, or -2 when the handshake or the
                    // read fails with IOException.
                    return new PayloadInputStream(new Flags(engine, socket.getInputStream(), socket.getOutputStream())).read();
                } catch (IOException e) {
                    return -2;
                }
            });
            // a JSSE client without a certificate
            try (Socket socket = clientContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                // The JSSE socket handshakes on its first write; when the server needs a
                // certificate, this write or the flush is expected to fail, so reaching the next
                // line means the handshake went through.
                socket.getOutputStream().write(7);
                socket.getOutputStream().flush();
                assertFalse(need, "handshake completed without a client certificate");
            } catch (IOException refused) {
                assertTrue(need, "handshake refused: " + refused);
            }
            // -2 marks a server-side IOException, so a refused handshake ends at -2 and an
            // accepted one delivers the byte 7.
            assertEquals(need ? -2 : 7, server.get());
        }
    }

    /** A peer that closes the connection during the handshake makes the handshake fail instead of looping. */
    @Test
    void peerClosingDuringTheHandshakeFailsIt() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Void> server = CompletableFuture.runAsync(() -> {
                try (Socket socket = listener.accept()) {
                    InputStream in = socket.getInputStream();
                    // One read takes the client's opening handshake bytes; shutdownOutput then
                    // sends end of stream to the client, while the server keeps draining until the
                    // client closes.
                    in.read(new byte[65536]);
                    socket.shutdownOutput();
                    while (in.read() >= 0) {
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                SSLEngine engine = clientContext.createSSLEngine("localhost", listener.getLocalPort());
                new CipherSuites().configure(engine);
                InputStream in = new PayloadInputStream(new Flags(engine, socket.getInputStream(), socket.getOutputStream()));
                // The first read starts the handshake. End of stream in the middle of it must
                // raise IOException, and the preemptive 10-second limit turns an endless loop into
                // a failure.
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, in::read));
            }
            server.get();
        }
    }

    @Test
    void cipherSuitesPutTheEngineInClientModeWithTheSuitesInTheirOrder() throws Exception {
        SSLEngine engine = serverContext.createSSLEngine();
        // Without arguments, CipherSuites leaves the engine's enabled suites unchanged and
        // switches the engine to client mode.
        String[] defaults = engine.getEnabledCipherSuites();
        new CipherSuites().configure(engine);
        assertTrue(engine.getUseClientMode());
        assertArrayEquals(defaults, engine.getEnabledCipherSuites());

        // With an explicit list, the enabled suites are exactly that list in that order, with TLS
        // 1.3 and TLS 1.2 names mixed.
        String[] suites = {"TLS_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_AES_128_GCM_SHA256"};
        new CipherSuites(suites).configure(engine);
        assertArrayEquals(suites, engine.getEnabledCipherSuites());
    }
}
