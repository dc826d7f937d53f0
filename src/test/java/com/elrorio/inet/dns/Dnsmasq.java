/*
 * Runs dnsmasq as a child process on a free loopback UDP port, using a generated config that
 * serves only the fixed zone. The constructor returns only once the server answers a query; close
 * stops the process. Queries go to the public address field.
 */
package com.elrorio.inet.dns;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A name server for the tests: Debian's dnsmasq (package dnsmasq-base), started on a free 127.0.0.1 port with
 * the zone below, answering only from it; any other name under .test does not exist.
 */
public class Dnsmasq implements AutoCloseable {

    /**
     * One dnsmasq config line per record; the trailing empty element makes the joined text end
     * with a newline.
     */
    private static final String ZONE = String.join("\n",
            "host-record=mail.example.test,127.0.0.1",
            "cname=www.example.test,mail.example.test",
            "mx-host=example.test,mail.example.test,10",
            "mx-host=example.test,backup.example.test,20",
            "txt-record=example.test,\"v=spf1 mx -all\",\"second text\"",
            // WKS: 127.0.0.1, protocol 6 (TCP), bit map with port 25 set
            "dns-rr=example.test,11,7F0000010600000040",
            "host-record=nomx.test,127.0.0.1",
            "txt-record=nohost.test,\"no address, no mail exchanger\"", "");

    private final Process process;
    public final String address;

    public Dnsmasq(Path dir) throws Exception {
        File dnsmasq = new File("/usr/sbin/dnsmasq");
        assertTrue(dnsmasq.canExecute(), "/usr/sbin/dnsmasq is missing (install dnsmasq-base)");
        int port;
        // Binding port 0 yields a free port number; the socket is closed at once so dnsmasq can
        // bind the same number.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path config = dir.resolve("dnsmasq.conf");
        // no-resolv and no-hosts keep the system's resolvers and hosts file out; local=/test/
        // makes names under .test answered only from this config.
        Files.write(config, ("port=" + port + "\nlisten-address=127.0.0.1\nbind-interfaces\nno-resolv\nno-hosts\n"
                + "local=/test/\n" + ZONE).getBytes(StandardCharsets.US_ASCII));
        File log = dir.resolve("dnsmasq.log").toFile();
        // Kept in the foreground so this Process is the server itself and destroy stops it; all
        // its output goes to dnsmasq.log.
        process = new ProcessBuilder(dnsmasq.getPath(), "--keep-in-foreground", "--log-facility=-",
                "--conf-file=" + config, "--pid-file=" + dir.resolve("dnsmasq.pid"))
                .redirectErrorStream(true).redirectOutput(log).start();
        address = "127.0.0.1:" + port;
        // Polls up to 100 times, each a 50 ms query plus a 50 ms sleep, so about 10 s at most,
        // until any response comes back.
        for (int i = 0; i < 100; i++) {
            DnsRequest probe = new DnsRequest(address, "mail.example.test");
            probe.setTimeout(50);
            try {
                new Dns().getResponse(probe, false);
                return;
            } catch (DnsException notYet) {
                Thread.sleep(50);
            }
        }
        // With no answer, stops the process and puts its log into the exception message.
        process.destroy();
        throw new IOException("dnsmasq did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
