/*
 * Tests FileManager in a JUnit temporary directory by checking file contents, timestamps and the
 * events a registered listener receives. The tests cover copying files and whole directories,
 * moving, deleting directories with their contents, and deleting by pattern. They also check that
 * deletion spares files younger than an enabled age limit and that files are appended in order.
 * Failing calls are expected to throw IOException.
 */
package com.elrorio.b;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileManagerTest {

    @TempDir
    File tmp;

    /**
     * Records each event as a short text: copy and delete events keep only file names, rename
     * events keep full paths.
     */
    static class Recorder implements FileListener {
        final List<String> events = new ArrayList<>();

        public void fileCopied(FileCopiedEvent e) {
            events.add("copied " + new File(e.getSourcePath()).getName() + " " + new File(e.getDestinationPath()).getName());
        }

        public void fileDeleted(FileDeletedEvent e) {
            events.add("deleted " + new File(e.getPath()).getName());
        }

        public void fileRenamed(FileRenamedEvent e) {
            events.add("renamed " + e.getOldPath() + " " + e.getNewPath());
        }
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void copiesRenamesAndDeletesWithEvents() throws Exception {
        FileManager manager = new FileManager();
        Recorder rec = new Recorder();
        manager.addListener(rec);
        File a = write(new File(tmp, "a.txt"), "alpha");
        // A fixed past timestamp; the equal times checked below show that the copy keeps the
        // source's time rather than getting the time of copying.
        assertTrue(a.setLastModified(1_000_000_000_000L));
        File dir = new File(tmp, "dir");
        assertTrue(dir.mkdir());

        manager.copyFile(a, dir);                            // into a directory
        File copy = new File(dir, "a.txt");
        assertEquals("alpha", read(copy));
        assertEquals(a.lastModified(), copy.lastModified());

        File renamed = new File(tmp, "b.txt");
        manager.moveFile(a, renamed);                        // rename: copy, then delete
        assertFalse(a.exists());
        assertEquals("alpha", read(renamed));

        manager.delete(dir);
        assertFalse(dir.exists());
        // Order: the copy into dir, the move's copy and delete, then the directory's file before
        // the directory itself; no renamed event appears for the move.
        assertEquals(List.of("copied a.txt a.txt", "copied a.txt b.txt", "deleted a.txt",
                "deleted a.txt", "deleted dir"), rec.events);

        manager.removeListener(rec);
        manager.delete(renamed);
        // After removeListener, deleting b.txt adds no event, so the count stays at five.
        assertEquals(5, rec.events.size());
    }

    @Test
    void copiesDirectoriesAndRefusesMissingSources() throws Exception {
        FileManager manager = new FileManager();
        File src = new File(tmp, "src");
        write(new File(src, "x/y.txt"), "why");
        File dest = new File(tmp, "dest");
        assertTrue(dest.mkdir());

        // Copying a directory into an existing directory recreates it as dest/src with its whole
        // subtree.
        manager.copyFile(src, dest);
        assertEquals("why", read(new File(dest, "src/x/y.txt")));

        assertThrows(IOException.class, () -> manager.copyFile(new File(tmp, "missing"), dest));
        // a directory is not copied onto a file
        assertThrows(IOException.class, () -> manager.copyFile(src, new File(dest, "src/x/y.txt")));
    }

    @Test
    void deletesMatchingFilesAndKeepsYoungFilesUnderAgeLimit() throws Exception {
        FileManager manager = new FileManager();
        File keep = write(new File(tmp, "keep.log"), "k");
        File one = write(new File(tmp, "one.txt"), "1");
        File two = write(new File(tmp, "two.txt"), "2");
        File sub = write(new File(tmp, "sub.txt/inner.txt"), "i");

        // inner.txt also fits *.txt yet survives, so files inside subdirectories are left alone as
        // well.
        manager.deleteMatching(tmp, "*.txt");
        assertTrue(keep.exists());
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertTrue(sub.exists());                           // directories are not matched

        File young = write(new File(tmp, "old/young.txt"), "y");
        File old = write(new File(tmp, "old/old.txt"), "o");
        // old.txt is made three days old (3 × 86,400,000 ms). With a one-day limit enabled,
        // deleting the directory removes it but keeps the fresh young.txt.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3 * 86_400_000L));
        manager.setAgeLimitEnabled(true);
        manager.setMaxAgeDays(1);
        manager.delete(young.getParentFile());
        assertTrue(young.exists());
        assertFalse(old.exists());
    }

    @Test
    void appendsFiles() throws Exception {
        FileManager manager = new FileManager();
        File a = write(new File(tmp, "a"), "12");
        File b = write(new File(tmp, "b"), "34");
        File all = new File(tmp, "all");
        // Joined in array order, "12" then "34", into the new file all.
        manager.appendFiles(new File[] {a, b}, all);
        assertEquals("1234", read(all));
        // A directory as the append target fails with IOException.
        assertThrows(IOException.class, () -> manager.appendFile(a, tmp));
    }
}
