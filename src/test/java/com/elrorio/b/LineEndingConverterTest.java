/*
 * Checks that LineEndingConverter rewrites LF line endings as CR into a second file and then turns
 * them back into LF in place. It also checks that each conversion notifies a registered listener
 * with a ConversionEvent that names the source file and the result file.
 */
package com.elrorio.b;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LineEndingConverterTest {

    @TempDir
    File tmp;

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void convertsLineEndingsAndTellsTheListener() throws Exception {
        File from = new File(tmp, "lf.txt");
        // The input has a blank line (two LFs in a row) and a last line with no terminator, so the
        // expected output shows each LF mapped one to one and nothing added at the end.
        Files.write(from.toPath(), "one\ntwo\n\nlast".getBytes(StandardCharsets.UTF_8));
        File to = new File(tmp, "cr.txt");
        LineEndingConverter converter = new LineEndingConverter("test");
        List<ConversionEvent> events = new ArrayList<>();
        // Events are collected in arrival order, so index 0 is the first conversion and index 1 is
        // the in-place one.
        converter.addListener(events::add);

        converter.convertLfToCr(from, to);
        assertEquals("one\rtwo\r\rlast", read(to));
        assertEquals(1, events.size());
        assertSame(from, events.get(0).getOldFile());
        assertSame(to, events.get(0).getNewFile());

        converter.convertCrToLfInPlace(to);                  // through a temporary file
        assertEquals("one\ntwo\n\nlast", read(to));
        assertEquals(2, events.size());
        assertSame(to, events.get(1).getOldFile());
        assertSame(to, events.get(1).getNewFile());         // not the temporary file, which was moved onto the target
    }
}
