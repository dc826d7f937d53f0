package com.elrorio.inet.nntp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The server lines Nntp turns into newsgroups: a LIST line ("name last first flag") and a GROUP reply
 * ("count first last name"). Nntp itself stops at its class setup (an emptied string table).
 */
class NntpNewsgroupTest {

    @Test
    void readsAListLineAndAGroupReply() throws Exception {
        // The zero-padded numbers read as decimal. The count is last - first + 1: 12 - 3 + 1 = 10.
        NntpNewsgroup listed = new NntpNewsgroup("local.test 0000000012 0000000003 y");
        assertEquals("local.test", listed.getName());
        assertEquals(3, listed.getFirst());
        assertEquals(12, listed.getLast());
        assertEquals(10, listed.getArticleCount());

        // The leading count agrees with 12 - 3 + 1, so either way the count is 10.
        NntpNewsgroup selected = new NntpNewsgroup("10 3 12 local.test", true);
        assertEquals("local.test", selected.getName());
        assertEquals(3, selected.getFirst());
        assertEquals(12, selected.getLast());
        assertEquals(10, selected.getArticleCount());
    }

    @Test
    void aLineThatIsNoNewsgroupFails() {
        // A LIST line with only a name, and a GROUP reply without numeric fields, both throw.
        assertThrows(NntpException.class, () -> new NntpNewsgroup("local.test"));
        assertThrows(NntpException.class, () -> new NntpNewsgroup("no such group", true));
    }
}
