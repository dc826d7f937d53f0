/*
 * JUnit tests for MatchResolver, which hands each candidate string to the matcher that accepts it;
 * for the failures of required matchers; for the resolver's usage text; and for stopping a
 * ProgressPrinter.
 */
package com.elrorio.util.match;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MatchTest {

    @Test
    void resolverGivesEachMatcherItsCandidate() {
        SuffixMatcher output = new SuffixMatcher("-o", false, Integer.MAX_VALUE);
        CharsetMatcher flags = new CharsetMatcher("xvf", 0);
        SuffixMatcher quiet = new SuffixMatcher("-q", false, Integer.MAX_VALUE);
        MatchResolver resolver = new MatchResolver(output, flags, quiet);
        // vx holds only characters from xvf, so flags takes it. -o takes the argument after it,
        // out.tar. -q never appears, so quiet resolves to null.
        resolver.resolve(new String[]{"vx", "-o", "out.tar"});
        assertEquals("out.tar", resolver.lookup(output));
        assertEquals("vx", resolver.lookup(flags));
        assertTrue(resolver.contains(flags));
        assertNull(resolver.lookup(quiet));
        assertFalse(resolver.contains(quiet));
        // keys lists every matcher given to the constructor, found or not.
        assertEquals(3, resolver.keys().length);

        // a full search passes over candidates with other characters
        CharsetMatcher anywhere = new CharsetMatcher("xv", Integer.MAX_VALUE);
        MatchResolver searching = new MatchResolver(anywhere);
        searching.resolve(new String[]{"-o", "vx"});
        assertEquals("vx", searching.lookup(anywhere));
    }

    @Test
    void requiredMatchersFailWhenTheirCandidateIsMissingOrWrong() {
        // abd contains d, which is outside the set abc, so resolve throws
        // IllegalArgumentException.
        MatchResolver charset = new MatchResolver(new CharsetMatcher("abc", 1));
        assertThrows(IllegalArgumentException.class, () -> charset.resolve(new String[]{"abc", "abd"}));
        MatchResolver absent = new MatchResolver(new SuffixMatcher("-o", true, Integer.MAX_VALUE));
        // A required -o that never appears fails.
        assertThrows(IllegalArgumentException.class, () -> absent.resolve(new String[]{"-x", "y"}));
        MatchResolver noValue = new MatchResolver(new SuffixMatcher("-o", true, 0));
        // A required -o with nothing after it fails too.
        assertThrows(IllegalArgumentException.class, () -> noValue.resolve(new String[]{"-o"}));
        // A negative second argument is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new CharsetMatcher("abc", -1));
    }

    @Test
    void resolverListsItsMatchersByPriority() {
        MatchResolver resolver = new MatchResolver(new CharsetMatcher("xv", 2), new SuffixMatcher("-o", "FILE", true, 1));
        // The matcher given 1 is listed first, so "-o FILE" comes before "xv".
        assertEquals("-o FILE xv", resolver.toString());
    }

    @Test
    void progressPrinterStopsWhenStoppedRightAfterStarting() throws Exception {
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        ProgressPrinter printer = new ProgressPrinter(new java.io.PrintStream(printed, true), ".");
        printer.start();
        printer.stop();
        // The first sleep lets any output already under way finish. After that, the size must not
        // change over another 300 ms.
        Thread.sleep(300);
        int size = printed.size();
        Thread.sleep(300);
        assertEquals(size, printed.size(), "still printing");
    }
}
