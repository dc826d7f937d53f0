/*
 * Checks that SwitchableLogger writes through the LogStreamHandler it was built with, filters by
 * level, and can swap or close the stream behind that handler. MESSAGE_ONLY turns each record into
 * its message plus ';', so the bytes in the stream show exactly which records passed.
 */
package com.elrorio.util.log;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {

    /** Writes the bare message, so that the test can see what the logger let through. */
    private static final Formatter MESSAGE_ONLY = new Formatter() {
        @Override
        public String format(LogRecord record) {
            // The ';' keeps messages apart, so the stream content "shown;fine;" shows both which
            // records passed and their order.
            return formatMessage(record) + ";";
        }
    };

    @Test
    void switchableLoggerWritesRecordsOfItsLevelToTheOutputItWasGiven() {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        SwitchableLogger logger = new SwitchableLogger(new LogStreamHandler(first, MESSAGE_ONLY), Level.INFO);
        // Adding another handler is expected to leave the logger with its single own handler, and
        // parent handlers are off, so records go only to the given stream.
        logger.addHandler(new ConsoleHandler());
        assertEquals(1, logger.getHandlers().length);
        assertFalse(logger.getUseParentHandlers());

        // At INFO the fine record is dropped, and after setLevel(FINE) it passes, giving
        // "shown;fine;".
        logger.fine("hidden");
        logger.info("shown");
        logger.setLevel(Level.FINE);
        logger.fine("fine");
        assertEquals("shown;fine;", new String(first.toByteArray(), StandardCharsets.UTF_8));
        assertSame(first, logger.getOutputStream());

        // A one-element array lets the anonymous stream record its close; close() is overridden,
        // so closing does nothing else.
        boolean[] closed = {false};
        FilterOutputStream second = new FilterOutputStream(new ByteArrayOutputStream()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // After the swap, new records go only to the second stream, the first keeps its old text,
        // and the handler now in place is at FINE.
        logger.replaceOutput(second);
        logger.info("elsewhere");
        assertEquals("shown;fine;", new String(first.toByteArray(), StandardCharsets.UTF_8));
        assertSame(second, logger.getOutputStream());
        assertEquals(Level.FINE, logger.getHandlers()[0].getLevel());
        // closeOutput is expected to close the stream that is currently in use.
        logger.closeOutput();
        assertTrue(closed[0]);
    }
}
