/*
 * Tests file helpers inside a temporary folder that JUnit creates for each test. The write helper
 * makes the parent folders and writes an ASCII file. The names helper drains a FileEnumerator into
 * a sorted list, so the order of enumeration does not matter. The tests cover copying, sizing,
 * filtering, enumerating, deleting, matching wildcard patterns, comparing files, reading up to a
 * delimiter, and editing a ByteMatcher buffer.
 */
package com.elrorio.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FilesTest {

    @TempDir
    File dir;

    private File write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static List<String> names(FileEnumerator enumerator) {
        List<String> names = new ArrayList<>();
        while (enumerator.hasMoreElements()) {
            names.add(((File) enumerator.nextElement()).getName());
        }
        // A null comparator sorts the names in natural String order.
        names.sort(null);
        return names;
    }

    @Test
    void copiesEnumeratesFiltersAndDeletesFilesInAFolder() throws IOException {
        write("src/a.txt", "alpha");
        write("src/b.log", "beta");
        write("src/sub/c.txt", "gamma");
        File src = new File(dir, "src");
        File copy = new File(dir, "copy");

        FileUtil.copyDirectory(src, copy);
        // -1 means the two files have no differing byte.
        assertEquals(-1, FileUtil.firstMismatch(new File(src, "sub/c.txt"), new File(copy, "sub/c.txt")));
        // With subfolders the size is 5 + 4 + 5 = 14 bytes; without them it is only a.txt and
        // b.log, 5 + 4 = 9.
        assertEquals(14, FileUtil.sizeOf(copy, true));
        assertEquals(9, FileUtil.sizeOf(copy, false));
        assertEquals(3, FileUtil.countEntries(copy.toPath(), FileUtil.pathFilter));
        assertEquals(3, FileUtil.listFiltered(copy, FileUtil.directoryFilter).size());
        // Only sub is a folder among the copy's direct entries.
        assertArrayEquals(new String[] {"sub"}, copy.list(FileUtil.directoryNameFilter));

        // The first enumeration reaches c.txt inside sub; the second lists only direct entries,
        // sub among them.
        assertEquals(List.of("a.txt", "c.txt"), names(new FileEnumerator(copy.getPath(), "*.txt", true, false, false)));
        assertEquals(List.of("a.txt", "b.log", "sub"), names(new FileEnumerator(copy.getPath(), "*", false, true, false)));
        // A folder that does not exist gives an empty enumeration rather than an exception.
        assertEquals(List.of(), names(new FileEnumerator(new File(dir, "missing").getPath(), "*", true, false, false)));

        // The pattern is a regex matched against names, and it removes only b.log.
        FileUtil.deleteMatching(copy.toPath(), ".*\\.log");
        assertFalse(new File(copy, "b.log").exists());
        assertTrue(new File(copy, "a.txt").exists());

        // Returns false while the folder still holds files and deletion is not recursive.
        assertFalse(FileUtil.deleteTree(copy, false), "a full folder is only deleted recursively");
        assertTrue(FileUtil.deleteTree(copy, true));
        assertFalse(copy.exists());
    }

    @Test
    void patternsMatchWholeNamesAndEachAlternativeOnItsOwn() throws IOException {
        FileEnumerator enumerator = new FileEnumerator(dir.getPath(), "*", false, false, false);
        // '|' separates alternatives, and the name matches if any one of them matches.
        assertTrue(enumerator.matches("*.txt|*.jpg", "a.jpg"));
        assertTrue(enumerator.matches("?.txt", "a.txt"));
        // '?' stands for exactly one character.
        assertFalse(enumerator.matches("?.txt", "ab.txt"));
        // The pattern must match the whole name, not just its start.
        assertFalse(enumerator.matches("*.txt", "a.txt.bak"));
        assertFalse(enumerator.matches("*x|b", "zb"), "'b' is an alternative of its own, not the tail of '*x'");
        assertTrue(enumerator.matches("*.txt|a*", "a"), "a trailing '*' matches nothing too");
    }

    @Test
    void comparisonsAndPathsBetweenFiles() throws IOException {
        File one = write("one", "abcd");
        // The files first differ at index 2, where c and X stand.
        assertEquals(2, FileUtil.firstMismatch(one, write("two", "abXd")));
        // When one file is a prefix of the other, the result is the shorter length, 4.
        assertEquals(4, FileUtil.firstMismatch(one, write("longer", "abcde")));
        // With false the full relative path is returned; the shorter overload returns only its
        // first segment.
        assertEquals("a/b", FileUtil.relativePath(dir, new File(dir, "a/b"), false));
        assertEquals("a", FileUtil.relativePath(dir, new File(dir, "a/b")));

        byte[] line = IoHelper.readUntil(new ByteArrayInputStream("ab\r\ncd".getBytes(StandardCharsets.US_ASCII)),
                "\r\n".getBytes(StandardCharsets.US_ASCII), false);
        // Reading stops at the delimiter, which is left out of the result.
        assertEquals("ab", new String(line, StandardCharsets.US_ASCII));
        line = IoHelper.readUntil(new ByteArrayInputStream("ab\r\r\ncd".getBytes(StandardCharsets.US_ASCII)),
                "\r\n".getBytes(StandardCharsets.US_ASCII), false);
        assertEquals("ab\r", new String(line, StandardCharsets.US_ASCII), "the CR that breaks a match may start the next");
        StringBuffer text = new StringBuffer();
        // "ab" has no full "abc", so reading goes to the end and returns the 2 characters kept.
        assertEquals(2, IoHelper.readUntil(new StringReader("ab"), text, "abc", false));
        assertEquals("ab", text.toString());
        text.setLength(0);
        // In "aab!", the first 'a' fails to start "ab", the second one starts it, and the match
        // leaves only "a", so 1 is returned.
        assertEquals(1, IoHelper.readUntil(new StringReader("aab!"), text, "ab", false));
        assertEquals("a", text.toString());

        ByteMatcher buffer = new ByteMatcher(8);
        buffer.append("ad".getBytes(StandardCharsets.US_ASCII));
        // Copies 2 bytes of "bc" in at index 1 and moves "d" back, so "ad" becomes "abcd".
        buffer.replaceRange(1, "bc".getBytes(StandardCharsets.US_ASCII), 0, 2);
        assertEquals("abcd", new String(buffer.toArray(), StandardCharsets.US_ASCII));
        // The range 1 to 3 excludes its end, which gives "bc".
        assertEquals("bc", new String(buffer.copyRange(1, 3), StandardCharsets.US_ASCII));
        buffer.clear();
        buffer.append((byte) 'x');
        assertEquals(-1, buffer.indexOf((byte) 'b'), "bytes past the count are no longer held");
        assertEquals(-1, buffer.lastIndexOf((byte) 'b'));
    }
}
