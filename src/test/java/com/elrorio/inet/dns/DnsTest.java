/*
 * Starts one dnsmasq for the class and sends UDP queries through Dns, checking that A, CNAME, MX,
 * TXT and WKS answers decode into the matching record classes. It also checks that a name with no
 * records raises an error while a name lacking only the asked type answers nothing.
 */
package com.elrorio.inet.dns;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.dns.record.Address;
import com.elrorio.inet.dns.record.CanonicalName;
import com.elrorio.inet.dns.record.MailExchanger;
import com.elrorio.inet.dns.record.Text;
import com.elrorio.inet.dns.record.WellKnownServices;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queries over UDP to dnsmasq on 127.0.0.1, decoded into the record classes. */
class DnsTest {

    private static Dnsmasq server;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        server = new Dnsmasq(dir);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static List<Object> query(String name, int type) throws DnsException {
        DnsRequest request = new DnsRequest(server.address, name);
        request.setTimeout(5000);
        request.setRecordType(type);
        return Collections.list(new Dns().getResponse(request, false).getAnswers());
    }

    @Test
    void recordsOfEachTypeAreDecoded() throws Exception {
        // Type 1 is A; the zone's host-record gives mail.example.test the address 127.0.0.1.
        Address address = (Address) query("mail.example.test", 1).get(0);
        assertEquals("mail.example.test", address.getRecordName());
        assertEquals(InetAddress.getByName("127.0.0.1"), address.getInetAddress());

        List<Object> alias = query("www.example.test", 5);
        assertEquals("mail.example.test", ((CanonicalName) alias.get(0)).getCanonicalName());

        // Type 15 is MX; the two answers may come in any order, so each is checked by its
        // preference: 10 must name mail, any other value backup.
        List<Object> exchangers = query("example.test", 15);
        assertEquals(2, exchangers.size());
        for (Object record : exchangers) {
            MailExchanger exchanger = (MailExchanger) record;
            assertEquals(exchanger.getPreference() == 10 ? "mail.example.test" : "backup.example.test", exchanger.getMX());
        }

        // Type 16 is TXT: one record holding both quoted strings of the zone's txt-record, in
        // order.
        Text text = (Text) query("example.test", 16).get(0);
        assertEquals(List.of("v=spf1 mx -all", "second text"), Collections.list(text.getTexts()));

        // Type 11 is WKS, served from the zone's raw dns-rr line.
        WellKnownServices services = (WellKnownServices) query("example.test", 11).get(0);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, services.getAddress());
        assertEquals(6, services.getProtocol());
        assertArrayEquals(new byte[]{0, 0, 0, 0x40}, services.getData());
    }

    @Test
    void aMissingNameIsANameErrorAndAMissingTypeNoAnswer() throws Exception {
        // nowhere.test falls under local=/test/ but has no record, so the server answers with a
        // name error, which surfaces as a DnsException.
        DnsException missing = assertThrows(DnsException.class, () -> query("nowhere.test", 1));
        assertTrue(missing.getMessage().startsWith("Name error"), missing.getMessage());
        // nomx.test has an address but no MX, so the answer section is empty and nothing is
        // thrown.
        assertEquals(List.of(), query("nomx.test", 15));
    }
}
