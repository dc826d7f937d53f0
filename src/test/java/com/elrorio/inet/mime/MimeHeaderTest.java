package com.elrorio.inet.mime;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Parsing, and that toString() gives the same text each time: getValue() of a header decodes through RFC2047Encoder,
 * whose emptied markers make it loop, and toString() joins name, value and attributes with emptied separators.
 */
class MimeHeaderTest {

    private static List<String> attributeNames(MimeHeader header) {
        List<String> names = new ArrayList<>();
        for (Object attr : Collections.list(header.getAttributes())) {
            names.add(((MimeHeaderAttr) attr).getName());
        }
        return names;
    }

    @Test
    void parsesFoldedHeaderWithAttributes() throws Exception {
        MimeHeader header = new MimeHeader(
                "Content-Type: multipart/related;\r\n\ttype=\"text/html\"; boundary=x;; CHARSET=utf-8; charset=latin1"
                        .getBytes(StandardCharsets.US_ASCII));

        assertEquals("Content-Type", header.getName());
        assertEquals(List.of("type", "boundary", "charset"), attributeNames(header));   // the later charset replaces in place
        assertEquals("boundary", header.getAttribute("BOUNDARY").getName());
        assertNull(header.getAttribute("name"));

        MimeHeader subject = new MimeHeader(("Subject: " + "a few words ".repeat(20)).getBytes(StandardCharsets.US_ASCII));
        String text = subject.toString();
        assertEquals(text, subject.toString());   // longer than a line: folded each time, not only the first
    }

    @Test
    void attributeWithoutValueAndHeaderWithoutName() throws Exception {
        MimeHeader header = new MimeHeader("Content-Disposition: inline; attachment".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("attachment"), attributeNames(header));
        assertNull(header.getAttribute("attachment").getValue());

        assertFalse(new MimeHeader(": no name".getBytes(StandardCharsets.US_ASCII)).isValid());
    }

    @Test
    void longValuesAreSplitIntoWordsThatFit() {
        // the emptied charset names make "" the charset whose words are written as they are
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            String line = "a".repeat(75) + "z";   // one character left over after the longest word
            assertEquals(line, RFC2047Encoder.encode(line, "", 0));
            assertEquals("ab", RFC2047Encoder.encode("ab", "", 74));   // no room for even one character
        });
    }
}
