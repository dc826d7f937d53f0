/*
 * Checks the plain TCP client against a loopback echo server and against a port with no listener.
 * Bytes written come back through the input stream. A registered listener records exactly one
 * connected and one disconnected event, each carrying host and port. A second disconnect adds
 * nothing, and a refused connection throws without firing any event or leaving a socket behind.
 */
package com.elrorio.inet.ipclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class IpClientTest {

    /**
     * Shared by the listener of each client a test builds, so the final assertions see every event
     * in the order it fired.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private IpClient client(int port) {
        IpClient client = new IpClient("127.0.0.1", port, 2000);
        client.addIpClientListener(new IpClientListener() {
            @Override
            public void connected(IpClientEvent event) {
                events.add("connected " + event.getHostname() + ":" + event.getPort());
            }

            @Override
            public void disconnected(IpClientEvent event) {
                events.add("disconnected " + event.getHostname() + ":" + event.getPort());
            }
        });
        return client;
    }

    @Test
    void sendsAndReceivesThroughAnEchoServer() throws Exception {
        // Port 0 lets the system choose a free port, a backlog of 1 is enough for the single
        // client, and the loopback address keeps the server local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // transferTo copies everything the client sends straight back until the client
                    // closes its side; the socket then closes and the thread ends.
                    socket.getInputStream().transferTo(socket.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            echo.start();

            IpClient client = client(server.getLocalPort()).connect();
            byte[] hello = "hello, echo".getBytes(StandardCharsets.US_ASCII);
            client.getOutputStream().write(hello);
            client.getOutputStream().flush();
            assertArrayEquals(hello, client.getInputStream().readNBytes(hello.length));
            assertEquals(server.getLocalPort(), client.getSocket().getPort());

            client.disconnect();
            // The second call must do nothing: no exception and no second disconnected event, as
            // the event list check below proves.
            client.disconnect();
            assertNull(client.getSocket());
            // Bounds the wait at five seconds in case the echo copy does not end after the client
            // closes.
            echo.join(5000);
            String peer = "127.0.0.1:" + server.getLocalPort();
            assertEquals(List.of("connected " + peer, "disconnected " + peer), events);
        }
    }

    @Test
    void refusedConnectionThrowsWithoutEvents() throws Exception {
        int port;
        // Opening and closing a server socket yields a port with, very likely, no listener, so
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        IpClient client = client(port);
        assertThrows(IpClientException.class, client::connect);
        assertNull(client.getSocket());
        assertEquals(List.of(), events);
    }
}
