/*
 * Drives the IMAP client against a local mail server that is started fresh for each test and holds
 * two delivered messages. The tests check login, the selected mailbox, counting, retrieval, and
 * deletion followed by expunge, that a bad password is refused, and that the CRAM-MD5 exchange is
 * answered. The last test replaces the client's streams with in-memory ones. Each test builds its
 * own client and sets the server's port before any call that talks to it.
 */
package com.elrorio.inet.imap;

import com.elrorio.inet.email.MailPeer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImapTest {

    private GreenMail mail;

    @BeforeEach
    void start() throws Exception {
        // A new server per test keeps message numbers fixed, so message 1 is "first" and message 2
        // is "second" in every test.
        mail = MailPeer.start(ServerSetup.PROTOCOL_IMAP);
        MailPeer.deliver(mail, "first", "one");
        MailPeer.deliver(mail, "second", "two");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    @Test
    void selectsCountsRetrievesAndDeletes() throws Exception {
        Imap imap = new Imap("127.0.0.1", MailPeer.USER, MailPeer.PASSWORD);
        imap.setPort(mail.getImap().getPort());
        imap.connect();
        assertEquals("INBOX", imap.getCurrentMailbox());
        assertEquals(2, imap.getMessageCount());
        ImapMessage message = imap.getMessage(2);
        assertEquals(2, message.getId());
        assertEquals("two", message.getMessage().getBody().trim());
        // Deleting only marks the message, so the count stays 2 until expunge removes it; after
        // that the remaining message is number 1.
        imap.deleteMessage(1);
        assertEquals(2, imap.getMessageCount());
        imap.expunge();
        assertEquals(1, imap.getMessageCount());
        assertEquals("two", imap.getMessage(1).getMessage().getBody().trim());
        imap.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() {
        Imap imap = new Imap("127.0.0.1", MailPeer.USER, "wrong");
        imap.setPort(mail.getImap().getPort());
        // The login is the first tagged command, so the refusal arrives as the server's "A1 NO"
        // line in the exception message.
        ImapException e = assertThrows(ImapException.class, imap::connect);
        assertTrue(e.getMessage().startsWith("A1 NO"), e.getMessage());
        assertFalse(imap.isConnected());
    }

    @Test
    void cramMd5AnswersTheChallenge() throws Exception {
        // the example of RFC 2195; the peer serves no CRAM-MD5
        Imap imap = new Imap("127.0.0.1", "tim", "tanstaaftanstaaf");
        // Setting the package-visible streams skips connect, so loginCRAMMD5 reads the scripted
        // challenge and OK line, and every byte it writes ends up in sent.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        imap.out = new BufferedOutputStream(sent);
        imap.in = new BufferedInputStream(new ByteArrayInputStream(
                "+ PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+\r\nA1 OK done\r\n".getBytes()));
        imap.loginCRAMMD5();
        assertEquals("A1 AUTHENTICATE CRAM-MD5\r\ndGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw\r\n", sent.toString());
    }
}
