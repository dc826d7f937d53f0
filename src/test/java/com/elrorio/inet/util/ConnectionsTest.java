/*
 * Tests three helpers for network connections. One checks that the text form of
 * ConnectionParameters leaves out the proxy password. One binds a ServerSocket within a port range
 * that has an occupied port. The last two test TimedURLConnection: it reads a file URL within its
 * time limit, and it gives up on a connection that blocks.
 */
package com.elrorio.inet.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.net.ServerSocketFactory;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionsTest {

    @Test
    void proxyPasswordStaysOutOfTheParametersText() {
        // The password given as the proxy password must not appear in toString.
        String text = new ConnectionParameters("127.0.0.1", 21, 1000, 1000, 0, 0, "127.0.0.1", 1080, "joe", "secret", null).toString();
        assertFalse(text.contains("secret"), text);
    }

    @Test
    void serverSocketIsBoundToTheNextFreePortOfTheRange() throws Exception {
        // Keeps its port occupied, so the range port..port+2 has to skip the first port and take
        // whichever of the next two is free.
        try (ServerSocket taken = new ServerSocket(0)) {
            int port = taken.getLocalPort();
            try (ServerSocket socket = ServerSocketUtil.createServerSocket(new ServerSocketUtil.PortRange(port, port + 2))) {
                assertTrue(socket.getLocalPort() == port + 1 || socket.getLocalPort() == port + 2, "" + socket.getLocalPort());
            }
            try (ServerSocket socket = ServerSocketUtil.createServerSocket(ServerSocketFactory.getDefault(),
                    new ServerSocketUtil.PortRange(port, port + 2))) {
                // The overload that takes a socket factory has to skip the occupied port too.
                assertNotEquals(port, socket.getLocalPort());
            }
            // a range with no free port gives up after one round
            assertThrows(BindException.class, () -> ServerSocketUtil.createServerSocket(new ServerSocketUtil.PortRange(port, port)));
        }
    }

    @Test
    void timedUrlConnectionReadsAUrlWithinItsTimeLimit(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("a.txt"), "payload".getBytes(StandardCharsets.US_ASCII));
        // A file URL read with a limit of 5000 ms; the stream is read to its end.
        try (InputStream in = TimedURLConnection.getInputStream(file.toUri().toURL().openConnection(), 5000)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            assertEquals("payload", new String(out.toByteArray(), StandardCharsets.US_ASCII));
        }
        URLConnection missing = dir.resolve("missing.txt").toUri().toURL().openConnection();
        // The connection's own FileNotFoundException reaches the caller as that exception type.
        assertThrows(FileNotFoundException.class, () -> TimedURLConnection.getInputStream(missing, 5000));
    }

    @Test
    void timedUrlConnectionGivesUpWhenTheTimeLimitPasses() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // getInputStream blocks on the latch, so only the 300 ms limit can end the call under
        // test.
        URLConnection slow = new URLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public void connect() {
            }

            @Override
            public InputStream getInputStream() throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // If the waiting thread is interrupted, it ends with InterruptedIOException.
                    throw new InterruptedIOException();
                }
                throw new IOException("released");
            }
        };
        try {
            assertThrows(InterruptedIOException.class, () -> TimedURLConnection.getInputStream(slow, 300));
        } finally {
            // Unblocks the waiting getInputStream, which then throws "released", so no thread
            // stays blocked after the test.
            release.countDown();
        }
    }
}
