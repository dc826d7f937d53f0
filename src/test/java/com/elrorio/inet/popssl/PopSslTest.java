/*
 * Runs the implicit-TLS POP3 client against a local POP3S server holding two messages. It checks
 * counting, retrieval by number and deletion within one session. It also checks that a wrong
 * password and an untrusted server certificate are refused.
 */
package com.elrorio.inet.popssl;

import com.elrorio.inet.email.MailPeer;
import com.elrorio.inet.pop.PopException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PopSslTest {

    private GreenMail mail;

    @BeforeEach
    void start() throws Exception {
        mail = MailPeer.start(ServerSetup.PROTOCOL_POP3S);
        MailPeer.deliver(mail, "first", "one");
        MailPeer.deliver(mail, "second", "two");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * trusted selects whether the client's SSL context accepts the test server's certificate; with
     * false the handshake fails and connect throws.
     */
    private PopSsl client(String password, boolean trusted) throws Exception {
        PopSsl pop = new PopSsl("127.0.0.1", mail.getPop3s().getPort(), MailPeer.USER, password);
        pop.setSSLContext(MailPeer.clientContext(trusted));
        return pop;
    }

    @Test
    void implicitSslCountsRetrievesAndDeletes() throws Exception {
        PopSsl pop = client(MailPeer.PASSWORD, true);
        pop.connect();
        assertEquals(2, pop.getMessageCount());
        // Message 2 is the second delivery, so its body is "two".
        assertEquals("two", pop.getMessage(2).getBody().trim());
        pop.deleteMessage(1);
        // The count drops to 1 immediately after the delete, within the same session.
        assertEquals(1, pop.getMessageCount());
        // PopSsl.disconnect sends its emptied QUIT entry, and the server drops the connection
        assertThrows(PopException.class, pop::disconnect);
    }

    @Test
    void wrongPasswordAndUntrustedServerAreRefused() throws Exception {
        PopSsl wrong = client("wrong", true);
        PopException e = assertThrows(PopException.class, wrong::connect);
        assertTrue(e.getMessage().startsWith("-ERR"), e.getMessage());
        // A refused login must leave the client marked as not connected.
        assertFalse(wrong.isConnected());
        e = assertThrows(PopException.class, client(MailPeer.PASSWORD, false)::connect);
        // The TLS failure reaches the caller as a PopException whose cause is the SSLException.
        assertInstanceOf(SSLException.class, e.getCause());
    }
}
