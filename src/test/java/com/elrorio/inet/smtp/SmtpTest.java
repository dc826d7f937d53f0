package com.elrorio.inet.smtp;

import com.elrorio.inet.email.MailPeer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SmtpTest {

    @Test
    void connectReachesTheServerAndStopsAtTheEmptiedCharsetName() throws Exception {
        GreenMail mail = MailPeer.start(ServerSetup.PROTOCOL_SMTP);
        try {
            Smtp smtp = new Smtp("127.0.0.1");
            smtp.setPort(mail.getSmtp().getPort());
            SmtpException e = assertThrows(SmtpException.class, smtp::connect);
            assertInstanceOf(UnsupportedEncodingException.class, e.getCause());
        } finally {
            mail.stop();
        }
    }

    @Test
    void periodsStartingALineAreDoubled() {
        byte[] escaped = new Smtp().escapePeriods("a.b\r\n.c\n.".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals("a.b\r\n..c\n..".getBytes(StandardCharsets.US_ASCII), escaped);
    }
}
