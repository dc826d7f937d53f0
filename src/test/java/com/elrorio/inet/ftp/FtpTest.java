/*
 * Runs the Ftp client against an FTP server that TestFtpServer starts once for the class on a
 * shared static home folder. The tests cover login, directory handling, binary and ASCII
 * transfers, active and extended data connections, resumed and compressed transfers, mask and
 * folder transfers, and the start of an FXP transfer. connect builds a client for the per-test
 * local folder, registers a proxy listener that records the name of each listener method called,
 * and connects. Tests can therefore assert on both the server's files and the order of listener
 * calls. Because home is shared by all tests, they work with distinct file and folder names.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ftp through FtpBaseImplementation against a real Apache FtpServer on 127.0.0.1.
 */
class FtpTest {

    /**
     * The field is static, so JUnit fills it before start runs, and all tests share one server
     * root.
     */
    @TempDir
    static Path home;
    @TempDir
    Path local;
    private static TestFtpServer server;
    /** The listener methods called, in order. */
    private final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        server = new TestFtpServer(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private Ftp connect() throws FtpException {
        // server.client gives a client for the given local folder. connect returns an Ftp, which
        // the tests close through try-with-resources.
        Ftp ftp = server.client(local.toFile());
        // Registering before connect records the greeting and the login. The proxy is declared as
        // an FtpErrorListener and used as an FtpListener, and it logs each method name so counts
        // and order can be checked.
        ftp.addFtpListener((FtpListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FtpErrorListener.class}, (proxy, method, args) -> events.add(method.getName())));
        return ftp.connect();
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

    @Test
    void connectsLogsInAndRefusesAWrongPassword() throws Exception {
        try (Ftp ftp = connect()) {
            assertTrue(ftp.isConnected());
            assertEquals("/", ftp.getDir());
        }
        // The first three calls must be the greeting reply, the connected notice and a sent
        // command. The last call must be the disconnect fired by close.
        assertEquals(List.of("responseReceived", "connected", "commandSent"), events.subList(0, 3));
        assertEquals("disconnected", events.get(events.size() - 1));

        // A second client with a wrong password: connect must fail with the server's reply, which
        // starts with 530, and must leave the client disconnected.
        Ftp wrong = new Ftp("127.0.0.1", TestFtpServer.USER, "wrong", server.port());
        FtpException refused = assertThrows(FtpException.class, wrong::connect);
        assertTrue(refused.getMessage().startsWith("530"), refused.getMessage());
        assertFalse(wrong.isConnected());
    }

    @Test
    void makesListsChangesAndRemovesDirectories() throws Exception {
        try (Ftp ftp = connect()) {
            ftp.makeDir("docs");
            // The remote path goes into a subfolder and contains a space. The upload therefore
            // writes into docs by relative path, and the listing parser must keep the space in the
            // name.
            ftp.upload("abc".getBytes(), "docs/my file.bin");
            ftp.setDir("docs");
            assertEquals("/docs", ftp.getDir());
            List<Object> files = Collections.list(ftp.getDirListing());
            assertEquals(1, files.size());
            FtpFile file = (FtpFile) files.get(0);
            assertEquals("my file.bin", file.getFilename());
            assertEquals(3, file.getFilesize());
            assertFalse(file.isDirectory());
            assertInstanceOf(UnixParser.class, ftp.getFtpFileParser());
            // The listed time must be recent, between one minute in the future and two minutes in
            // the past.
            long age = System.currentTimeMillis() - ftp.getFtpFileParser().getDateTime(file).getTime();
            assertTrue(age > -60_000 && age < 120_000, "listed date " + age + " ms ago");

            ftp.setDirUp();
            assertEquals("/", ftp.getDir());
            assertTrue(Collections.list(ftp.getNameListing()).contains("docs"));
            FtpFile docs = (FtpFile) Collections.list(ftp.getDirListing()).stream()
                    .filter(f -> ((FtpFile) f).getFilename().equals("docs")).findFirst().get();
            assertTrue(docs.isDirectory());

            // With true, deleteDir also removes the folder's file, which is why a deleteFile call
            // appears among the events.
            ftp.deleteDir("docs", true);
            assertFalse(Files.exists(home.resolve("docs")));
        }
        for (String event : new String[] {"createDir", "changeDir", "listing", "deleteFile", "deleteDir"}) {
            assertTrue(events.contains(event), event);
        }
    }

    @Test
    void uploadsAndDownloadsInBinaryAndAscii() throws Exception {
        byte[] data = new byte[20_000];
        new Random(1).nextBytes(data);
        Path source = Files.write(local.resolve("data.bin"), data);
        // The local modification time is set to a fixed value so that, with
        // setPreserveUploadTimestamp on, the timestamp the server reports for copy.bin must equal
        // it.
        Files.setLastModifiedTime(source, java.nio.file.attribute.FileTime.fromMillis(1_000_000_000_000L));
        Files.write(home.resolve("crlf.txt"), "x\r\ny\r\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(local.resolve("lf.txt"), "p\nq\n".getBytes(StandardCharsets.US_ASCII));
        try (Ftp ftp = connect()) {
            ftp.setPreserveUploadTimestamp(true);
            ftp.upload("data.bin", "copy.bin");
            assertArrayEquals(data, Files.readAllBytes(home.resolve("copy.bin")));
            assertEquals(1_000_000_000_000L, ftp.getFileTimestamp("copy.bin").getTime());
            // As the check on back.bin shows, download takes the local name first and the remote
            // name second.
            ftp.download("back.bin", "copy.bin");
            assertArrayEquals(data, Files.readAllBytes(local.resolve("back.bin")));

            // In ASCII mode the remote CRLF file arrives locally with LF, and the LF file is
            // stored unchanged on this server. Back in binary mode, the same remote file keeps its
            // CRLF.
            ftp.setAscii();
            ftp.download("crlf.txt");
            assertEquals("x\ny\n", read(local.resolve("crlf.txt")));
            ftp.upload("lf.txt");
            assertEquals("p\nq\n", read(home.resolve("lf.txt")));
            ftp.setBinary();
            ftp.download("raw.txt", "crlf.txt");
            assertEquals("x\r\ny\r\n", read(local.resolve("raw.txt")));
        }
        // Two uploads (copy.bin, lf.txt) and three downloads (back.bin, crlf.txt, raw.txt).
        assertEquals(2, Collections.frequency(events, "upload"));
        assertEquals(3, Collections.frequency(events, "download"));
        assertTrue(events.contains("progress"));
    }

    @Test
    void opensActiveAndExtendedDataConnections() throws Exception {
        Files.write(home.resolve("seen.txt"), new byte[1]);
        try (Ftp ftp = connect()) {
            // Active mode: the server connects back to the client, first on a port the client
            // picks and then on a port set explicitly.
            ftp.setPassive(false);
            assertTrue(Collections.list(ftp.getNameListing()).contains("seen.txt"), "PORT");
            int free;
            // Opening and closing a server socket on port 0 yields a port that was free a moment
            // ago, to hand to setDataPort.
            try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
                free = probe.getLocalPort();
            }
            ftp.setDataPort(free);
            assertEquals(free, ftp.getDataPort());
            assertTrue(Collections.list(ftp.getNameListing()).contains("seen.txt"), "PORT on the set data port");
            ftp.setDataPort(0);
            ftp.setUseEPRT(true);
            assertTrue(Collections.list(ftp.getNameListing()).contains("seen.txt"), "EPRT");
            // Last, the passive side is tested, with EPSV switched on.
            ftp.setPassive(true);
            ftp.setUseEPSV(true);
            assertTrue(Collections.list(ftp.getNameListing()).contains("seen.txt"), "EPSV");
        }
    }

    @Test
    void resumesADownloadFromAnOffset() throws Exception {
        Files.write(home.resolve("resume.txt"), "0123456789".getBytes(StandardCharsets.US_ASCII));
        try (Ftp ftp = connect()) {
            // Offset 4 skips "0123", so the stream yields the remaining six bytes.
            try (InputStream in = ftp.getInputStream("resume.txt", 4)) {
                assertEquals("456789", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
            // A 200 reply to NOOP shows that closing the stream consumed the transfer's final
            // reply, so it was not read as NOOP's answer.
            assertTrue(ftp.noop().startsWith("200"), "the transfer's last reply was read");
            assertThrows(FtpException.class, () -> ftp.resumeDownload("missing.txt", 4));
        }
    }

    @Test
    void resumesAnUploadFromAStreamThatSkipsLessThanAsked() throws Exception {
        Files.write(home.resolve("skipped.txt"), "0123".getBytes(StandardCharsets.US_ASCII));
        // The implementation is kept so that its six-argument upload can be called directly.
        FtpBaseImplementation implementation = new FtpBaseImplementation();
        try (Ftp ftp = new Ftp("127.0.0.1", TestFtpServer.USER, TestFtpServer.PASSWORD, server.port(), implementation).connect()) {
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.US_ASCII)), 2);
            in.mark(1);
            in.read();
            in.reset();                             // two bytes are buffered, and skip(4) skips only those
            // The server file holds 0123. The expected 0123456789 requires the upload to write
            // from byte 4 after skipping exactly four bytes of the stream, not the two that one
            // skip returns.
            implementation.upload(in, "skipped.txt", false, 4, -1, false);
        }
        assertEquals("0123456789", read(home.resolve("skipped.txt")));
    }

    @Test
    void compressedTransfersAndListingsAreInflatedAndEndInStreamMode() throws Exception {
        Files.write(home.resolve("zipped.txt"), "zipped".getBytes(StandardCharsets.US_ASCII));
        try (Ftp ftp = connect()) {
            // With compression on, the download, the upload and the listing all go through
            // compressed transfers. The final read after switching compression off checks that the
            // session is back in plain stream mode.
            ftp.setCompression(true);
            try (InputStream in = ftp.getInputStream("zipped.txt", 0)) {
                assertEquals("zipped", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
            try (OutputStream out = ftp.getOutputStream("deflated.txt", 8, false)) {
                out.write("deflated".getBytes(StandardCharsets.US_ASCII));
            }
            assertEquals("deflated", read(home.resolve("deflated.txt")));
            assertTrue(Collections.list(ftp.getNameListing()).contains("zipped.txt"));
            ftp.setCompression(false);
            try (InputStream in = ftp.getInputStream("zipped.txt", 0)) {
                assertEquals("zipped", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    void renamesAndDeletesFiles() throws Exception {
        try (Ftp ftp = connect()) {
            ftp.upload("x".getBytes(), "old.txt");
            ftp.renameFile("old.txt", "new.txt");
            assertTrue(Files.exists(home.resolve("new.txt")));
            assertFalse(Files.exists(home.resolve("old.txt")));
            ftp.deleteFile("new.txt");
            assertFalse(Files.exists(home.resolve("new.txt")));
            // Deleting the same file a second time must fail, because it no longer exists.
            assertThrows(FtpException.class, () -> ftp.deleteFile("new.txt"));
        }
        assertTrue(events.contains("renameFile") && events.contains("deleteFile"));
    }

    @Test
    void uploadsAndDownloadsFilesByMaskAndFoldersRecursively() throws Exception {
        // Local layout: a.txt, b.txt and c.bin at the top, and e.txt two levels down under
        // tree/deep.
        Path tree = Files.createDirectories(local.resolve("tree/deep"));
        Files.write(local.resolve("a.txt"), "a".getBytes());
        Files.write(local.resolve("b.txt"), "b".getBytes());
        Files.write(local.resolve("c.bin"), "c".getBytes());
        Files.write(tree.resolve("e.txt"), "e".getBytes());
        Path back = Files.createDirectories(local.resolve("back"));
        try (Ftp ftp = connect()) {
            ftp.makeDir("masked");
            ftp.setDir("masked");
            // The mask is a regular expression over local names: a.txt and b.txt match it, c.bin
            // does not.
            ftp.mupload(".*\\.txt");
            // Recreates tree and tree/deep under the current remote folder masked.
            ftp.uploadDir(local.resolve("tree").toFile(), 0, false);
            // With back as the local folder, mdownload saves there, and the mask a.* fetches only
            // a.txt from masked.
            ftp.setLocalDir(back.toFile());
            ftp.mdownload("a.*");
        }
        try (java.util.stream.Stream<Path> files = Files.list(home.resolve("masked"))) {
            assertEquals("[a.txt, b.txt, tree]", files.map(p -> p.getFileName().toString()).sorted()
                    .collect(Collectors.toList()).toString());
        }
        assertEquals("e", read(home.resolve("masked/tree/deep/e.txt")));
        assertEquals("[a.txt]", List.of(back.toFile().list()).toString());
    }

    @Test
    void threadedFolderUploadFailsWhenAWorkerCannotLogIn() throws Exception {
        Path tree = Files.createDirectories(local.resolve("threads"));
        Files.write(tree.resolve("a.txt"), "a".getBytes());
        Files.write(tree.resolve("b.txt"), "b".getBytes());
        try (Ftp ftp = connect()) {
            // A two-thread upload of the folder succeeds with the session's credentials.
            ftp.uploadDir(tree.toFile(), 0, false, null, 2);
            assertEquals("b", read(home.resolve("threads/b.txt")));

            // After the password changes, the same threaded upload must fail, which shows that its
            // workers log in with the current password.
            ftp.setPassword("wrong");
            assertThrows(FtpException.class, () -> ftp.uploadDir(tree.toFile(), 0, false, null, 2));
        }
    }

    @Test
    void fxpStartsATransferBetweenTwoServers(@TempDir Path otherHome) throws Exception {
        Files.write(home.resolve("fxp.txt"), "f".getBytes());
        List<EventObject> fxpEvents = new ArrayList<>();
        // Records each FxpListener event object. Only the first one, which must be an
        // FxpStartEvent, is checked.
        Fxp fxp = new Fxp();
        fxp.addFxpListener((FxpListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FxpListener.class}, (proxy, method, args) -> fxpEvents.add((EventObject) args[0])));
        // A second server with its own home acts as the target. All three resources are closed in
        // reverse order when the block ends.
        try (TestFtpServer other = new TestFtpServer(otherHome); Ftp source = connect();
                Ftp target = other.client(local.toFile())) {
            try {
                fxp.transfer(source, target, "fxp.txt");
            } catch (RuntimeException | FtpException stop) {
                // stops at Fxp's emptied PASV command (strings[0]); see the README
            }
            assertTrue(target.isConnected(), "the transfer connects the target session");
        }
        assertInstanceOf(FxpStartEvent.class, fxpEvents.get(0));
    }
}
