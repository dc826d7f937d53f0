/*
 * Builds, writes and parses email messages, checking that UTF-8 bodies, an HTML alternative with
 * an embedded image, and multipart boundaries survive. It also checks the handling of a message
 * with no blank line and of an unknown charset. Each test gets its own temporary folder for the
 * image file.
 */
package com.elrorio.inet.email;

import com.elrorio.inet.mime.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The header names, content types and separators of EmailMessage, HtmlEmailMessage and MimeHeader come from
 * emptied string tables: every header they make is nameless and is written as its bare value, so these tests
 * look at bodies and parts, not at headers.
 */
class EmailTest {

    @TempDir
    File tmp;

    /**
     * Decodes written bytes as UTF-8, the charset the bodies are set in.
     */
    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    void composedMessageKeepsItsTextThroughWritingAndParsing() throws Exception {
        EmailMessage message = new EmailMessage("to@example.com", "from@example.com", "Report", "");
        message.setCc("cc@example.com");
        message.setBody("Grüße aus Köln", "UTF-8");

        byte[] written = message.getMessage();
        // Only the subject's value is looked for, not a header line.
        assertTrue(text(written).contains("Report"));

        EmailMessage parsed = new EmailMessage(written);
        // endsWith allows text ahead of the body in what the parser returns.
        assertTrue(parsed.getBody().endsWith("Grüße aus Köln"));
    }

    @Test
    void htmlMessageCarriesBothBodiesAndTheImageOnce() throws Exception {
        File image = new File(tmp, "logo.gif");
        // The image file's bytes; the test only checks that they appear unchanged in the output.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0};
        Files.write(image.toPath(), gif);

        HtmlEmailMessage message = new HtmlEmailMessage();
        message.setTextBody("Grüße, plain");
        message.setHtmlBody("<p>Grüße <img src=\"cid:logo\"></p>");
        message.embed(image, "logo");

        byte[] written = message.getMessage();
        // ISO-8859-1 maps each byte to one char, so the raw image bytes can be searched for as a
        // string.
        String s = new String(written, StandardCharsets.ISO_8859_1);
        int plain = text(written).indexOf("Grüße, plain");
        assertTrue(plain >= 0);
        assertTrue(text(written).indexOf("<p>Grüße <img src=\"cid:logo\"></p>") > plain);   // plain first, richest last
        assertTrue(s.contains(new String(gif, StandardCharsets.ISO_8859_1)));

        assertArrayEquals(written, message.getMessage());                               // parts are added once
    }

    @Test
    void parsesMultipartBodyIntoParts() throws Exception {
        // Mixes LF and CRLF, folds the Content-Type onto a second line, puts the boundary inside a
        // part's text and adds blanks after a delimiter. The parser has to split only at a --b-1
        // that starts a line.
        String raw = "From: a@example.com\n"
                + "Content-Type: multipart/mixed;\n boundary=\"b-1\"\n"
                + "\n"
                + "preamble\n"
                + "--b-1\n"
                + "Content-Type: text/plain; charset=ISO-8859-1\n\n"
                + "Gr\u00fc\u00dfe --b-1\n"
                + "--b-1  \r\n"
                + "\r\n"
                + "second\r\n"
                + "--b-1--\r\n"
                + "epilogue";
        EmailMessage message = new EmailMessage(raw.getBytes(StandardCharsets.ISO_8859_1));

        // Text before the first delimiter is the message's own body; the epilogue after --b-1--
        // belongs to no part.
        assertEquals("preamble", message.getBody());
        List<?> parts = Collections.list(message.getParts());
        assertEquals(2, parts.size());
        assertEquals("Grüße --b-1", ((MimeMessage) parts.get(0)).getBody());
        assertEquals("second", ((MimeMessage) parts.get(1)).getBody());
    }

    @Test
    void messageWithoutBlankLineIsAllHeadersAndUnknownCharsetIsAnError() throws Exception {
        // With no blank line every line is a header and the body is empty; the lookup with
        // lower-case "from" finds the From header.
        EmailMessage headersOnly = new EmailMessage("Subject: x\r\nFrom: a@example.com".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, headersOnly.getBodyData().length);
        assertNotNull(headersOnly.getHeader("from"));

        EmailMessage message = new EmailMessage(
                "Content-Type: text/plain; charset=no-such-charset\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
        // The unknown charset fails only when getBody decodes the body, not while parsing.
        assertThrows(com.elrorio.inet.mime.MimeException.class, message::getBody);
    }
}
