package com.elrorio.inet.smtpssl;

import com.elrorio.inet.email.MailPeer;
import com.elrorio.inet.smtp.SmtpException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;

import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SmtpSslTest {

    @Test
    void implicitSslHandshakesAndStopsAtTheEmptiedCharsetName() throws Exception {
        GreenMail mail = MailPeer.start(ServerSetup.PROTOCOL_SMTPS);
        try {
            SmtpSsl smtp = new SmtpSsl("127.0.0.1", mail.getSmtps().getPort());
            smtp.setSSLContext(MailPeer.clientContext(true));
            SmtpException e = assertThrows(SmtpException.class, smtp::connect);
            assertInstanceOf(UnsupportedEncodingException.class, e.getCause());

            smtp.setSSLContext(MailPeer.clientContext(false));
            e = assertThrows(SmtpException.class, smtp::connect);
            assertInstanceOf(SSLException.class, e.getCause());
        } finally {
            mail.stop();
        }
    }
}
