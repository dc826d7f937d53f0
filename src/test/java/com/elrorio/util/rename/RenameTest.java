/*
 * Checks how SimpleRenamer and SearchRenamer bind a named request to entries of a ResourceList.
 * Each apply takes the first unlocked entry with the request's name and locks it; for a
 * NamedResource it also locks the entry after it as the value. A request built with true as its
 * second argument fails when no free entry is left.
 */
package com.elrorio.util.rename;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RenameTest {

    @Test
    void renamersTakeTheFirstFreeEntryWithTheName() throws Exception {
        ResourceList list = new ResourceList("-v", "-o", "out.txt", "-o", "second.txt");
        NamedResource output = new NamedResource("-o", true);
        // The first call binds the first -o and its value out.txt; the same request applied again
        // moves on to the next free -o and gets second.txt.
        new SearchRenamer().apply(output, list);
        assertEquals("out.txt", output.getValue());
        new SearchRenamer().apply(output, list);
        assertEquals("second.txt", output.getValue());
        RenameTarget verbose = new RenameTarget("-v", false);
        new SimpleRenamer().apply(verbose, list);
        assertTrue(verbose.isFlagged());
        // Every entry, values included, is locked after the three applies.
        for (ResourceHandle handle : list) {
            assertTrue(handle.isLocked());
        }
    }

    @Test
    void lockedRequestsFailWhenNoFreeEntryCarriesTheirName() throws Exception {
        ResourceList list = new ResourceList("-q", "-o");
        RenameTarget quiet = new RenameTarget("-q", true);
        // The first apply locks -q, so the second finds no free -q and, being required, throws.
        new SimpleRenamer().apply(quiet, list);
        assertThrows(RenameException.class, () -> new SimpleRenamer().apply(quiet, list));
        // -o is the last entry, so no value follows it, and a required request fails.
        assertThrows(RenameException.class, () -> new SearchRenamer().apply(new NamedResource("-o", true), list));
        NamedResource optional = new NamedResource("-o", false);
        // An optional request in the same place is expected not to throw and to leave the value
        // null.
        new SearchRenamer().apply(optional, list);
        assertNull(optional.getValue());
        ResourceList taken = new ResourceList("-o", "-v");
        // Here the entry after -o is -v, already locked by the flag request, and even the optional
        // search is expected to throw.
        new SimpleRenamer().apply(new RenameTarget("-v", false), taken);
        assertThrows(RenameException.class, () -> new SearchRenamer().apply(new NamedResource("-o", false), taken));
    }
}
