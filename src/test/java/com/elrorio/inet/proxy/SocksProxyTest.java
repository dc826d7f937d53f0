/*
 * Starts a loopback echo server and three external SOCKS server processes once for the class, then
 * connects through each proxy to the echo port and checks that the bytes come back unchanged. A
 * refused target or a wrong password must surface as a ConnectionException caused by
 * ProxyService.ServerException. freePort picks each port, and start polls each process until it
 * accepts connections. stopPeers destroys the processes and closes the echo socket, which also
 * ends the accept loop. The HTTP case only decodes a status line that has no reason phrase.
 */
package com.elrorio.inet.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.proxy.http.protocol.marshaling.ConnectResponseCodec;
import com.elrorio.inet.proxy.http.protocol.messages.ConnectResponse;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.socket.SocketConnection;
import com.elrorio.util.network.socket.SocketTransportOptions;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connections through real SOCKS proxies on 127.0.0.1: Dante (Debian package dante-server) for SOCKS 4 and
 * MicroSocks (Debian package microsocks) for SOCKS 5, started here on free ports; and the HTTP proxy's answer to CONNECT.
 */
class SocksProxyTest {

    private static final Logger LOGGER = Logger.getLogger(SocksProxyTest.class.getName());
    /**
     * Every started proxy process, kept so stopPeers can destroy each one.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * Echo listener shared by all tests; its port is the target that every proxy is asked to
     * reach.
     */
    private static ServerSocket echo;
    private static int socks4Port;
    private static int socks5Port;
    private static int socks5PasswordPort;

    @BeforeAll
    static void startPeers(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose the port, which is read back later with getLocalPort.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(SocksProxyTest::echoAll);
        // Daemon, so the accept loop, which stays blocked in accept, never keeps the JVM running
        // after the tests.
        acceptor.setDaemon(true);
        acceptor.start();

        socks4Port = freePort();
        Path config = dir.resolve("danted.conf");
        Files.write(config, String.join("\n",
                "logoutput: stderr",
                "internal: 127.0.0.1 port = " + socks4Port,
                "external: 127.0.0.1",
                "clientmethod: none",
                "socksmethod: none",
                "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }",
                "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }", "").getBytes(StandardCharsets.US_ASCII));
        start(dir, socks4Port, "/usr/sbin/danted", "-f", config.toString(), "-N", "1");

        socks5Port = freePort();
        start(dir, socks5Port, "/usr/bin/microsocks", "-i", "127.0.0.1", "-p", String.valueOf(socks5Port));
        // A separate SOCKS 5 process requires a user name and password, so the authenticated and
        // unauthenticated cases never share a server.
        socks5PasswordPort = freePort();
        start(dir, socks5PasswordPort, "/usr/bin/microsocks", "-i", "127.0.0.1", "-p",
                String.valueOf(socks5PasswordPort), "-u", "alice", "-P", "secret");
    }

    @AfterAll
    static void stopPeers() throws IOException {
        // destroy only asks each process to end; closing the echo socket afterwards makes the
        // blocked accept throw, so echoAll returns.
        for (Process process : processes)
            process.destroy();
        if (echo != null)
            echo.close();
    }

    /**
     * Accepts until the listener is closed. Each connection gets its own daemon thread, so
     * concurrent connections never wait on each other.
     */
    private static void echoAll() {
        try {
            while (true) {
                Socket socket = echo.accept();
                Thread thread = new Thread(() -> {
                    try (Socket s = socket) {
                        // Copies input back to output until the peer ends its stream;
                        // try-with-resources then closes the socket.
                        s.getInputStream().transferTo(s.getOutputStream());
                    } catch (IOException ignored) {
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
        }
    }

    /**
     * Binds an ephemeral loopback port, releases it at once and returns its number for a server
     * process to take.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void start(Path dir, int port, String... command) throws Exception {
        // Fails with an install hint when the executable is absent, before any process is started.
        assertTrue(new File(command[0]).canExecute(), command[0] + " is missing (install dante-server, microsocks)");
        // The log is named after the executable plus the port, so the three processes never share
        // a file.
        File log = dir.resolve(new File(command[0]).getName() + port + ".log").toFile();
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until the port accepts a
        // connection; the probe socket is closed straight away.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // On timeout, the process's merged stdout and stderr go into the message.
        throw new IllegalStateException(command[0] + " did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    private static TransportConnection2 connect(ProxyService service, int proxyPort, String user, String password,
                                                int targetPort) throws ConnectionException {
        // The descriptor carries a null user and password for the unauthenticated proxies, and the
        // route points at the loopback target port.
        return new ProxySocketConnector(
                new ProxyDescriptor("127.0.0.1", proxyPort, user, password),
                service,
                new TransportRoute(new TransportAddress("127.0.0.1", targetPort), 5000),
                SocketTransportOptions.defaults()).connect();
    }

    private static void assertEchoes(TransportConnection2 connection) throws IOException {
        try {
            // The connection must report the target's port, not the proxy's.
            assertEquals(echo.getLocalPort(), connection.remoteAddress().getPort());
            OutputStream out = new ConnectionOutputStream(connection);
            out.write("through the proxy".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = new ConnectionInputStream(connection);
            // 17 is the byte length of the text sent; readNBytes blocks until all 17 bytes arrive
            // or the stream ends.
            assertArrayEquals("through the proxy".getBytes(StandardCharsets.US_ASCII), in.readNBytes(17));
        } finally {
            // Closed in finally, so a failed assertion still releases the connection.
            connection.close();
        }
    }

    @Test
    void socks4() throws Exception {
        Socks4ProxyService service = new Socks4ProxyService(LOGGER);
        assertEchoes(connect(service, socks4Port, null, null, echo.getLocalPort()));

        // The port from freePort has no listener, so the proxy fails to reach it and answers with
        // a refusal, which the connector wraps.
        ConnectionException refused = assertThrows(ConnectionException.class,
                () -> connect(service, socks4Port, null, null, freePort()));
        assertInstanceOf(ProxyService.ServerException.class, refused.getCause());
    }

    @Test
    void socks5WithoutAuthentication() throws Exception {
        Socks5ProxyService service = new Socks5ProxyService(LOGGER);
        assertEchoes(connect(service, socks5Port, null, null, echo.getLocalPort()));

        ConnectionException refused = assertThrows(ConnectionException.class,
                () -> connect(service, socks5Port, null, null, freePort()));
        assertInstanceOf(ProxyService.ServerException.class, refused.getCause());
    }

    @Test
    void socks5WithUserAndPassword() throws Exception {
        Socks5ProxyService service = new Socks5ProxyService(LOGGER);
        TransportConnection2 connection = connect(service, socks5PasswordPort, "alice", "secret", echo.getLocalPort());
        assertInstanceOf(SocketConnection.class, connection);
        assertEchoes(connection);

        // A correct user with a wrong password must be refused by the server, not fail locally.
        ConnectionException badPassword = assertThrows(ConnectionException.class,
                () -> connect(service, socks5PasswordPort, "alice", "wrong", echo.getLocalPort()));
        assertInstanceOf(ProxyService.ServerException.class, badPassword.getCause());
    }

    @Test
    void httpConnectAnswerMayLeaveOutTheReasonPhrase() throws Exception {
        // Decodes just the status line, which lacks the reason phrase after the code.
        ConnectResponse response = (ConnectResponse) new ConnectResponseCodec().read(
                new ByteArrayInputStream("HTTP/1.1 200\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(200, response.statusCode);
        // The missing reason phrase becomes an empty string rather than null.
        assertEquals("", response.statusDescription);
    }
}
