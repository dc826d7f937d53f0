/*
 * Drives one Logger writing to an in-memory stream, with timestamp and level prefixes off so each
 * line is the bare message. It checks level filtering, raising the level, how an exception is
 * written, OFF, and that nothing is written after close.
 */
package com.elrorio.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    @Test
    void writesMessagesAtOrAboveItsLevelUntilClosed() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each line visible in the buffer at once.
        Logger logger = new Logger(Logger.Level.INFO, new PrintStream(out, true));
        logger.setShowTimestamp(false);
        logger.setShowLevel(false);
        String nl = System.lineSeparator();

        logger.fine("hidden");
        logger.info("shown");
        logger.error("failed");
        assertEquals("shown" + nl + "failed" + nl, out.toString());

        logger.setLevel(Logger.Level.FINE);
        logger.fine("now shown");
        assertTrue(out.toString().endsWith("now shown" + nl));

        out.reset();
        logger.error(new IllegalStateException("broken"));
        // An exception is written as its message followed by its toString.
        assertTrue(out.toString().startsWith("broken java.lang.IllegalStateException: broken"));

        logger.setLevel(Logger.Level.OFF);
        out.reset();
        logger.error("off");
        assertEquals("", out.toString());

        // Returning to INFO before close means the empty output that follows comes from the close,
        // not from OFF.
        logger.setLevel(Logger.Level.INFO);
        logger.close();
        assertTrue(logger.isClosed());
        logger.error("closed");
        assertEquals("", out.toString());
    }
}
