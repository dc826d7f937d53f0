/*
 * Exercises the POP3 client against a local POP3 server holding two messages. It counts, retrieves
 * a body with a line that starts with a period, and deletes a message, then checks that the
 * deletion lasts after disconnect and reconnect. It also checks that the listener hears one
 * connected and one disconnected event per session. Two further tests cover a refused password and
 * the APOP command, which is computed from the greeting's timestamp and written to in-memory
 * streams.
 */
package com.elrorio.inet.pop;

import com.elrorio.inet.email.MailPeer;
import com.elrorio.inet.ipclient.IpClientEvent;
import com.elrorio.inet.ipclient.IpClientListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PopTest {

    private GreenMail mail;

    @BeforeEach
    void start() throws Exception {
        mail = MailPeer.start(ServerSetup.PROTOCOL_POP3);
        // The second line starts with a period, so the client has to undo the server's period
        // doubling to give back this exact text.
        MailPeer.deliver(mail, "first", "one\r\n.dotted line");
        MailPeer.deliver(mail, "second", "two");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    @Test
    void countsRetrievesAndDeletes() throws Exception {
        Pop pop = new Pop("127.0.0.1", MailPeer.USER, MailPeer.PASSWORD);
        pop.setPort(mail.getPop3().getPort());
        List<String> events = new ArrayList<>();
        pop.addPopListener(new IpClientListener() {
            public void connected(IpClientEvent event) {
                events.add("connected");
            }

            public void disconnected(IpClientEvent event) {
                events.add("disconnected");
            }
        });
        pop.connect();
        assertEquals(2, pop.getMessageCount());
        assertEquals("one\r\n.dotted line", pop.getMessage(1).getBody().trim());
        pop.deleteMessage(1);
        // Unlike the IMAP client, the count reported within the same session already drops to 1
        // after the delete.
        assertEquals(1, pop.getMessageCount());
        pop.disconnect();
        assertEquals(List.of("connected", "disconnected"), events);

        // Reconnecting with the same object shows the deletion took effect when the session ended:
        // "two" is now message 1.
        pop.connect();
        assertEquals(1, pop.getMessageCount());
        assertEquals("two", pop.getMessage(1).getBody().trim());
        pop.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() {
        Pop pop = new Pop("127.0.0.1", MailPeer.USER, "wrong");
        pop.setPort(mail.getPop3().getPort());
        // The server's "-ERR" line is carried in the exception message, and a refused login leaves
        // the client disconnected.
        PopException e = assertThrows(PopException.class, pop::connect);
        assertTrue(e.getMessage().startsWith("-ERR"), e.getMessage());
        assertFalse(pop.isConnected());
    }

    @Test
    void apopSendsTheDigestOfTheGreetingsTimeStampAndThePassword() throws Exception {
        // the example of RFC 1939; the peer serves no APOP
        Pop pop = new Pop("127.0.0.1", "mrose", "tanstaaf");
        StringWriter sent = new StringWriter();
        // Replacing the package-visible streams avoids a server: the scripted "+OK" answers the
        // APOP command, and everything written is collected in sent.
        pop.out = new PrintWriter(sent);
        pop.in = new BufferedInputStream(new ByteArrayInputStream("+OK\r\n".getBytes()));
        // The greeting supplies the bracketed timestamp which, with the password, forms the digest
        // sent after the user name.
        pop.loginAPOP("+OK POP3 server ready <1896.697170952@dbc.mtview.ca.us>");
        assertEquals("APOP mrose c4c9334bac560ecc979e58001b3e22fb\r\n", sent.toString());
    }
}
