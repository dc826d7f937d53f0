/*
 * Checks that a FileEntry built from the FileInfo of a real temporary file reports a regular file
 * with its size, name and owner permissions. It also checks that an entry for the folder itself
 * reports a directory, and that FileListing.parseEntry rejects text that is no listing line.
 */
package com.elrorio.util.files;

import com.elrorio.util.FileInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FilesTest {

    @Test
    void entriesOfAFolderKnowTheirTypeSizeAndPermissions(@TempDir Path dir) throws Exception {
        // Five zero bytes make the expected size 5, and a regular file is expected to carry the
        // type character '-'.
        File file = Files.write(dir.resolve("a.txt"), new byte[5]).toFile();
        FileEntry entry = FileEntry.fromFileAttributes(FileInfo.fromFile(dir.toString(), file));
        assertFalse(entry.isDirectory());
        assertEquals('-', entry.type);
        assertEquals(5, entry.size);
        assertEquals("a.txt", entry.name);
        assertTrue(entry.permissions.ownerCanRead);
        assertFalse(entry.permissions.ownerCanExecute);
        FileEntry folder = FileEntry.fromFileAttributes(FileInfo.fromFile(dir.toString(), dir.toFile()));
        assertTrue(folder.isDirectory());
    }

    @Test
    void parsingALineThatIsNoListingFails() {
        assertThrows(IOException.class, () -> FileListing.parseEntry("x"));
    }
}
