/*
 * JUnit tests for Zip and Gzip: each packs files from a temporary folder, unpacks them elsewhere
 * and compares the contents, while a Recorder listener collects the names and progress the archive
 * reports. Further checks confirm that a zip entry reaching outside the target is refused, that
 * the target must be an existing directory, and that a failing final write surfaces as
 * ArchiveException.
 */
package com.elrorio.zip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ArchiveTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    File tmp;

    /** Records every event an archive fires. */
    static class Recorder implements ArchiveListener {
        final List<String> compressed = new ArrayList<>();
        final List<String> decompressed = new ArrayList<>();
        /**
         * Hold the values of the latest compression event. Decompression events instead add their
         * byte counts to extractedBytes.
         */
        double lastProcessed;
        double total;
        long extractedBytes;

        public void compressed(ArchiveCompressedEvent e) {
            compressed.add(e.getFile().getName());
        }

        public void decompressed(ArchiveDecompressedEvent e) {
            decompressed.add(e.getFile().getName());
        }

        public void compressionProgress(CompressionEvent e) {
            // Each progress callback also checks the mode its event carries.
            assertEquals(ProgressEventMode.Compression, e.getMode());
            lastProcessed = e.getProcessed();
            total = e.getTotal();
        }

        public void decompressionProgress(DecompressionEvent e) {
            assertEquals(ProgressEventMode.Decompression, e.getMode());
            extractedBytes += e.getBytes();
        }
    }

    private static File write(File file, String text) throws IOException {
        // Creates any missing parent folders, so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void zipCompressesFolderAndExtractsItAgain() throws Exception {
        File data = new File(tmp, "data");
        write(new File(data, "a.txt"), "alpha");
        write(new File(data, "sub/b.txt"), "bravo bravo");
        // The empty folder must survive the round trip as a directory.
        assertTrue(new File(data, "empty").mkdirs());
        File archive = new File(tmp, "data.zip");

        Zip zip = new Zip();
        Recorder rec = new Recorder();
        zip.addArchiveListener(rec);
        zip.compress(data, archive);

        assertTrue(archive.isFile());
        // Only the two files are reported as compressed, not the folders.
        assertEquals(2, rec.compressed.size());
        assertTrue(rec.compressed.containsAll(List.of("a.txt", "b.txt")));

        File out = new File(tmp, "out");
        assertTrue(out.mkdir());
        zip.decompress(archive, out);

        // Extraction recreates the top folder, data, under out.
        assertEquals("alpha", read(new File(out, "data/a.txt")));
        assertEquals("bravo bravo", read(new File(out, "data/sub/b.txt")));
        assertTrue(new File(out, "data/empty").isDirectory());
        // Decompression also reports the empty folder.
        assertTrue(rec.decompressed.containsAll(List.of("a.txt", "b.txt", "empty")));
        // 5 bytes of "alpha" plus 11 of "bravo bravo" make 16.
        assertEquals(16, rec.extractedBytes);

        zip.removeArchiveListener(rec);
        // With the listener removed, a second extraction adds nothing to the three recorded names.
        zip.decompress(archive, out);
        assertEquals(3, rec.decompressed.size());
    }

    @Test
    void zipSingleFileReportsProgressAgainstItsSize() throws Exception {
        File a = write(new File(tmp, "a.txt"), "0123456789");
        File archive = new File(tmp, "a.zip");
        Zip zip = new Zip();
        Recorder rec = new Recorder();
        zip.addArchiveListener(rec);

        zip.compress(a, archive);
        // For a single 10-byte file, the last event has processed equal to total, both 10.
        assertEquals(10.0, rec.lastProcessed);
        assertEquals(10.0, rec.total);

        assertTrue(a.delete());
        // The one-argument decompress restores a.txt at its original path in tmp.
        zip.decompress(archive);
        assertEquals("0123456789", read(a));
    }

    @Test
    void zipRefusesEntriesOutsideTheTarget() throws Exception {
        File archive = new File(tmp, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // An entry name starting with .. would resolve outside the target folder.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        File target = new File(tmp, "target");
        assertTrue(target.mkdir());

        assertThrows(ArchiveException.class, () -> new Zip().decompress(archive, target));
        // The refused entry leaves no file outside the target.
        assertFalse(new File(tmp, "evil.txt").exists());
        // the target must be an existing directory
        assertThrows(ArchiveException.class, () -> new Zip().decompress(archive, new File(tmp, "missing")));
    }

    @Test
    void gzipCompressesAndExtractsAFile() throws Exception {
        File a = write(new File(tmp, "a.txt"), "gzip me, gzip me");
        File gz = new File(tmp, "a.txt.gz");
        Gzip gzip = new Gzip();
        Recorder rec = new Recorder();
        gzip.addArchiveListener(rec);

        gzip.compress(a, gz);
        assertTrue(gz.length() > 0);
        // The gzip holds one file, and the listener hears its name once.
        assertEquals(List.of("a.txt"), rec.compressed);

        File out = new File(tmp, "out");
        assertTrue(out.mkdir());
        gzip.decompress(gz, out);
        // The extracted file drops the .gz suffix.
        assertEquals("gzip me, gzip me", read(new File(out, "a.txt")));
        assertEquals(List.of("a.txt"), rec.decompressed);

        // A plain text file is not gzip data, so decompressing it fails.
        assertThrows(ArchiveException.class, () -> gzip.decompress(a, out));

        // a full disk fails the archive's last write, when the stream closes
        File full = Files.createSymbolicLink(new File(tmp, "full.txt.gz").toPath(), new File("/dev/full").toPath()).toFile();
        assertThrows(ArchiveException.class, () -> gzip.compress(a, full));
        // The failed compress adds no second compressed event.
        assertEquals(List.of("a.txt"), rec.compressed);
    }
}
