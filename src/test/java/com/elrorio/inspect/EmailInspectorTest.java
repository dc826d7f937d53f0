package com.elrorio.inspect;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.dns.DnsException;
import com.elrorio.inet.dns.Dnsmasq;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Addresses inspected against dnsmasq on 127.0.0.1 (the zone of {@link Dnsmasq}). A domain without MX falls back
 * to its address record and the SMTP port there, which the code fixes at 25: GreenMail listens on 127.0.0.1:25.
 */
class EmailInspectorTest {

    private static Dnsmasq dns;
    private static GreenMail smtp;

    @BeforeAll
    static void startServers(@TempDir Path dir) throws Exception {
        dns = new Dnsmasq(dir);
        // Port 25 is below 1024, so binding it usually needs root, as the telnet tests do.
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterAll
    static void stopServers() {
        smtp.stop();
        dns.close();
    }

    /**
     * Returns the thrown exception so callers can check its error code or cause.
     */
    private static InvalidEmailException refused(EmailInspector inspector, String address) {
        return assertThrows(InvalidEmailException.class, () -> inspector.validate(address));
    }

    @Test
    void eachLevelChecksItsPart() throws Exception {
        // At syntax level there is no DNS lookup, so an address in an unknown domain still passes.
        EmailInspector inspector = new EmailInspector(EmailInspector.SYNTAX_VALIDATION, dns.address);
        assertEquals(InvalidEmailException.INVALID_SYNTAX_ERROR, refused(inspector, "no at sign").getErrorCode());
        inspector.validate("someone@nowhere.test");

        inspector.setEmailInspectionLevel(EmailInspector.DOMAIN_VALIDATION);
        inspector.validate("someone@example.test");
        // At domain level an unknown domain is refused, with the DnsException from the lookup kept
        // as the cause.
        assertInstanceOf(DnsException.class, refused(inspector, "someone@nowhere.test").getCause());
        // The deny entry differs in case from the address and still denies it. The list is cleared
        // so the MX checks below are not refused as denied.
        inspector.addDenyDomain("Example.test");
        assertEquals(InvalidEmailException.DENIED_DOMAIN_ERROR, refused(inspector, "someone@example.test").getErrorCode());
        inspector.clearDenyDomain();

        inspector.setEmailInspectionLevel(EmailInspector.MX_VALIDATION);
        inspector.validate("someone@example.test");
        // no MX: the address record's host answers on the SMTP port
        inspector.validate("someone@nomx.test");
        // This is the MX-level failure case, refused with INVALID_MX_ERROR.
        assertEquals(InvalidEmailException.INVALID_MX_ERROR, refused(inspector, "someone@nohost.test").getErrorCode());
    }

    @Test
    void theCacheFileAnswersForTheNameServer(@TempDir Path dir) throws Exception {
        File cache = dir.resolve("dns.cache").toFile();
        EmailInspector first = new EmailInspector(EmailInspector.DOMAIN_VALIDATION, dns.address);
        first.setDnsCache(cache);
        first.validate("someone@example.test");
        // A single domain-level lookup is enough to fill the cache file.
        assertTrue(cache.length() > 0);

        int silentPort;
        // Binding and closing a UDP socket leaves a port with nothing listening. With the 500 ms
        // timeout, lookups there fail quickly.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            silentPort = socket.getLocalPort();
        }
        EmailInspector offline = new EmailInspector(EmailInspector.MX_VALIDATION, "127.0.0.1:" + silentPort);
        offline.setTimeout(500);
        refused(offline, "someone@example.test");
        // The same MX-level check that failed without the cache now succeeds from the cached
        // answers alone.
        offline.setDnsCache(cache);
        offline.validate("someone@example.test");
    }
}
