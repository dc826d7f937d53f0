/*
 * Runs Ftps sessions with implicit TLS against a TestFtpServer that is started once for the class.
 * The tests cover a full file workflow with its listener calls, masked and recursive transfers, a
 * threaded folder upload, the active-mode port range, and a refusing certificate verifier. session
 * configures every client the same way: implicit TLS, the server's certificates as the trusted
 * set, TLS 1.2 and a timeout of 10000. Tests then add only their own settings before connect.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.TestFtpServer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ftps against the FTP tests' {@link TestFtpServer} with implicit TLS. (AUTH TLS and AUTH SSL stop at the emptied
 * mechanism name: see README.)
 */
class FtpsTest {

    @TempDir
    static Path dir;
    private static Path home;
    private static TestFtpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // home is a subfolder of dir, so the local folders the tests create under dir stay outside
        // the server's root.
        home = Files.createDirectories(dir.resolve("home"));
        // The second argument starts the server with the implicit TLS that the class comment
        // names, matching the client's IMPLICIT_SSL.
        server = new TestFtpServer(home, true);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static Ftps session() throws Exception {
        Ftps ftps = new Ftps("127.0.0.1", TestFtpServer.USER, TestFtpServer.PASSWORD, server.port());
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
        // The client trusts the certificates that the test server provides, so the handshake can
        // succeed.
        ftps.setServerCertificates(server.trusted());
        // Apache FtpServer (MINA) may send its greeting before a TLS 1.3 handshake has completed
        ftps.setContextProtocol("TLSv1.2");
        ftps.setTimeout(10000);
        return ftps;
    }

    @Test
    void implicitSessionTransfersFilesAndFiresEvents() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
        // The bytes 13, 10 and 0xff check that binary upload and download translate neither line
        // endings nor high bytes.
        byte[] binary = {0, 13, 10, (byte) 0xff, 10, 'x'};
        Files.write(local.resolve("data.bin"), binary);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        Ftps ftps = session();
        ftps.addFtpListener((FtpListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FtpListener.class}, (proxy, method, args) -> events.add(method.getName())));
        ftps.setLocalDir(local.toFile());
        ftps.connect();
        assertEquals("/", ftps.getDir());

        ftps.makeDir("work");
        ftps.setDir("work");
        ftps.upload("data.bin");
        assertArrayEquals(binary, Files.readAllBytes(home.resolve("work/data.bin")));
        FtpFile listed = (FtpFile) ftps.getDirListing().nextElement();
        assertEquals("data.bin", listed.getFilename());
        assertEquals(binary.length, listed.getFilesize());
        ftps.download("copy.bin", "data.bin");
        assertArrayEquals(binary, Files.readAllBytes(local.resolve("copy.bin")));

        ftps.renameFile("data.bin", "renamed.bin");
        assertEquals(List.of("renamed.bin"), Collections.list(ftps.getNameListing()));
        ftps.deleteFile("renamed.bin");
        ftps.setDirUp();
        ftps.deleteDir("work");
        assertFalse(Files.exists(home.resolve("work")));
        ftps.disconnect();
        assertFalse(ftps.isConnected());
        // With reply and progress calls filtered out, the listener calls must come in exactly this
        // order, one per operation, with changeDir appearing twice, for setDir and for setDirUp.
        assertEquals(List.of("connected", "createDir", "changeDir", "upload", "listing", "download",
                "renameFile", "deleteFile", "changeDir", "deleteDir", "disconnected"),
                events.stream().filter(e -> !e.equals("responseReceived") && !e.equals("progress")).toList());
        assertTrue(events.contains("progress"));
    }

    @Test
    void uploadsAndDownloadsRecursivelyWithAMask() throws Exception {
        Path local = Files.createDirectories(dir.resolve("tree"));
        Files.writeString(local.resolve("a.txt"), "a");
        Files.writeString(local.resolve("b.txt"), "b");
        Files.writeString(local.resolve("c.log"), "c");
        Path deep = Files.createDirectories(local.resolve("up/deep"));
        Files.writeString(deep.resolve("d.txt"), "d");
        Path down = Files.createDirectories(dir.resolve("down"));
        try (Ftps ftps = session()) {
            ftps.setLocalDir(local.toFile());
            ftps.connect();
            ftps.makeDir("masked");
            ftps.setDir("masked");
            ftps.mupload(".*\\.txt");
            ftps.setDirUp();
            // Puts up and up/deep under the remote root reached through setDirUp. downloadDir then
            // recreates up/deep under down.
            ftps.uploadDir(local.resolve("up").toFile());
            ftps.setLocalDir(down.toFile());
            ftps.downloadDir("up");
        }
        assertEquals(List.of("a.txt", "b.txt"), Files.list(home.resolve("masked")).map(p -> p.getFileName().toString()).sorted().toList());
        assertEquals("d", Files.readString(home.resolve("up/deep/d.txt")));
        assertEquals("d", Files.readString(down.resolve("up/deep/d.txt")));
    }

    @Test
    void uploadsAFolderWithTwoThreadsThatTrustTheSessionsCertificates() throws Exception {
        Path tree = Files.createDirectories(dir.resolve("threads"));
        Files.writeString(tree.resolve("a.txt"), "a");
        Files.writeString(tree.resolve("b.txt"), "b");
        try (Ftps ftps = session()) {
            ftps.setLocalDir(dir.toFile());
            ftps.connect();
            // With 2 as the last argument the folder is uploaded by two threads, and both files
            // must arrive with their content.
            ftps.uploadDir(tree.toFile(), 0, 0, false, null, 2);
        }
        assertEquals("a", Files.readString(home.resolve("threads/a.txt")));
        assertEquals("b", Files.readString(home.resolve("threads/b.txt")));
    }

    @Test
    void activeModeListensOnAPortOfTheDataPortRange() throws Exception {
        try (Ftps ftps = session()) {
            ftps.setDataPortRange(5000, 5100);
            ftps.setPassive(false);
            ftps.connect();
            ftps.upload("active".getBytes(), "active.txt");
            ftps.deleteFile("active.txt");
        }
        // The last PORT command the server logged gives the client's listening port in its last
        // two numbers, as high times 256 plus low. For example, 19,140 gives 19*256 + 140 = 5004,
        // which lies inside 5000 to 5100.
        String command = server.commands().stream().filter(c -> c.startsWith("PORT ")).reduce((a, b) -> b).orElseThrow();
        String[] port = command.split(",");
        int offered = Integer.parseInt(port[4]) * 256 + Integer.parseInt(port[5]);
        assertTrue(offered >= 5000 && offered <= 5100, command);
    }

    @Test
    void refusingCertificateVerifierFailsTheConnection() throws Exception {
        Ftps ftps = session();
        // A verifier that returns false must make connect fail with an FtpException. close is then
        // called on a session that never connected.
        ftps.setFtpsCertificateVerifier(() -> false);
        assertThrows(FtpException.class, ftps::connect);
        ftps.close();
    }
}
