/*
 * Gives the Telnet tests a local peer: ensureUser makes sure the login account exists, freePort
 * picks an unused loopback port, and start launches a server process and polls its port until it
 * accepts a connection. Callers run ensureUser before logging in and pass a port from freePort to
 * start.
 */
package com.elrorio.inet.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts a real Telnet server for the tests: busybox's telnetd (Debian package busybox-static) on a free port of
 * 127.0.0.1, running /usr/bin/login. Its test user is created (as root) when it is missing.
 */
public final class TelnetPeer {

    public static final String USER = "telnettest";
    public static final String PASSWORD = "Tel-net1";
    public static final String SHELL_PROMPT = "$ ";

    private TelnetPeer() {
    }

    /**
     * The id command exits with 0 only for an existing account, so the user is created just once.
     * chpasswd reads "user:password" lines on stdin, and closing stdin ends its input so that
     * waitFor returns.
     */
    public static void ensureUser() throws Exception {
        if (run("id", USER) == 0)
            return;
        assertEquals(0, run("useradd", "-m", "-s", "/bin/sh", USER), "useradd failed (the test needs root)");
        Process chpasswd = new ProcessBuilder("chpasswd").start();
        chpasswd.getOutputStream().write((USER + ":" + PASSWORD + "\n").getBytes());
        chpasswd.getOutputStream().close();
        assertEquals(0, chpasswd.waitFor());
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose the port. The socket closes on return, so another process
        // could take the port before the server binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts busybox telnetd on the port and waits until it accepts connections.
     */
    public static Process startTelnetd(Path dir, int port) throws Exception {
        return start(dir, port, "/bin/busybox", "telnetd", "-F", "-p", String.valueOf(port), "-b", "127.0.0.1",
                "-l", "/usr/bin/login");
    }

    public static Process start(Path dir, int port, String... command) throws Exception {
        assertTrue(new File(command[0]).canExecute(), command[0] + " is missing");
        // The log is named after the executable and the port, for example busybox12345.log, so two
        // servers in one directory do not collide.
        File log = dir.resolve(new File(command[0]).getName() + port + ".log").toFile();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Probes up to 100 times at 50 ms, about five seconds. The first successful connection
        // returns at once, and try-with-resources closes the probe socket.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // The server's own log is put into the message so the failure shows why it did not start.
        throw new IllegalStateException(command[0] + " did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    /**
     * Output is discarded; only the exit code is returned.
     */
    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }
}
