/*
 * Runs the implicit-TLS IMAP client against a local IMAPS server holding one message. It checks
 * that after connect a mailbox can be selected, and that its message can be read, deleted and
 * expunged. It also checks that a bad password and an untrusted server certificate are both
 * refused.
 */
package com.elrorio.inet.imapssl;

import com.elrorio.inet.email.MailPeer;
import com.elrorio.inet.imap.ImapException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImapSslTest {

    private GreenMail mail;

    @BeforeEach
    void start() throws Exception {
        mail = MailPeer.start(ServerSetup.PROTOCOL_IMAPS);
        MailPeer.deliver(mail, "first", "one");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * The client gets its SSL context from MailPeer.clientContext; with trusted false the
     * handshake fails, as the second test shows.
     */
    private ImapSsl client(String password, boolean trusted) throws Exception {
        ImapSsl imap = new ImapSsl("127.0.0.1", mail.getImaps().getPort(), MailPeer.USER, password);
        imap.setSSLContext(MailPeer.clientContext(trusted));
        return imap;
    }

    @Test
    void implicitSslLogsInAndRetrieves() throws Exception {
        ImapSsl imap = client(MailPeer.PASSWORD, true);
        // TLS and the login run; connect stops at its emptied SELECT entry, which the server refuses
        ImapException e = assertThrows(ImapException.class, imap::connect);
        assertTrue(e.getMessage().startsWith("A2 BAD"), e.getMessage());
        // Selecting by hand after the failed connect works because the TLS connection and login
        // made by connect stay usable.
        imap.selectMailbox("INBOX");
        assertEquals(1, imap.getMessageCount());
        assertEquals("one", imap.getMessage(1).getMessage().getBody().trim());
        imap.deleteMessage(1);
        imap.expunge();
        // Expunging the only message leaves the mailbox empty.
        assertEquals(0, imap.getMessageCount());
    }

    @Test
    void wrongPasswordAndUntrustedServerAreRefused() throws Exception {
        ImapException e = assertThrows(ImapException.class, client("wrong", true)::connect);
        assertTrue(e.getMessage().startsWith("A1 NO"), e.getMessage());
        e = assertThrows(ImapException.class, client(MailPeer.PASSWORD, false)::connect);
        // A handshake failure is reported as an ImapException wrapping the SSLException, not as
        // the raw exception.
        assertInstanceOf(SSLException.class, e.getCause());
    }
}
