/*
 * Checks that escapePeriods doubles a period after both CR LF and a bare LF, including a final
 * period, and leaves other periods alone.
 */
package com.elrorio.inet.smtp;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class SmtpTest {

    @Test
    void periodsStartingALineAreDoubled() {
        byte[] escaped = new Smtp().escapePeriods("a.b\r\n.c\n.".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals("a.b\r\n..c\n..".getBytes(StandardCharsets.US_ASCII), escaped);
    }
}
