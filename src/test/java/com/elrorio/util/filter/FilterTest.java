/*
 * Checks the path filters made by the wildcard, regex and glob resolvers and by PatternFilter,
 * both applied straight to names and wrapped in NameFileFilter to list a real folder. The folder
 * holds three files and a directory whose name also matches, so the listing cases show which names
 * pass and that directories are left out.
 */
package com.elrorio.util.filter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class FilterTest {

    /**
     * listFiles gives no fixed order, so the names are sorted before they are compared with sorted
     * expectations.
     */
    private static String[] names(File dir, PathFilter filter) {
        File[] files = dir.listFiles(new NameFileFilter(filter));
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    void nameFileFilterListsOnlyFilesWhoseNameMatches(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.txt"), new byte[1]);
        Files.write(dir.resolve("b.TXT"), new byte[1]);
        Files.write(dir.resolve("c.log"), new byte[1]);
        Files.createDirectory(dir.resolve("d.txt"));
        File folder = dir.toFile();
        // b.TXT shows that the wildcard match is case-sensitive, and d.txt is a directory, which
        // the filter leaves out even though its name fits.
        assertArrayEquals(new String[]{"a.txt"}, names(folder, new WildcardPatternResolver().resolve("*.txt")));
        assertArrayEquals(new String[]{"a.txt", "c.log"}, names(folder, new PatternFilter(Pattern.compile("[ac]\\..*"))));
        assertArrayEquals(new String[]{"a.txt", "b.TXT", "c.log"}, names(folder, PathFilter.ACCEPT_ALL));
    }

    @Test
    void patternsMatchTheWholeNameInTheirOwnSyntax() {
        // ? stands for exactly one character, so abc.txt fails while ab.txt passes; a regex symbol
        // such as + is taken literally.
        PathFilter wildcard = new WildcardPatternResolver().resolve("a?.t*");
        assertTrue(wildcard.accepts("ab.txt"));
        assertFalse(wildcard.accepts("abc.txt"));
        assertFalse(new WildcardPatternResolver().resolve("a+b").accepts("aab"));
        // The default resolver reads the text as a regular expression that must cover the whole
        // name, so "a" matches a but not ab.
        assertTrue(new DefaultPatternResolver().resolve("a+b").accepts("aab"));
        assertFalse(new DefaultPatternResolver().resolve("a").accepts("ab"));
        // Braces give alternatives, and a path under a folder is still accepted through
        // accept(Path).
        PathFilter glob = new GlobPatternResolver().resolve("*.{txt,log}");
        assertTrue(glob.accepts("x.log"));
        assertTrue(glob.accept(Path.of("dir", "x.txt")));
        assertFalse(glob.accepts("x.bin"));
    }
}
