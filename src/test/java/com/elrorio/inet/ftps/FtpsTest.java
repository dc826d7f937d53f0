package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ftps against Apache FtpServer with implicit TLS on 127.0.0.1, started here with a key store
 * that keytool makes. (AUTH TLS and AUTH SSL stop at the emptied mechanism name: see README.)
 */
class FtpsTest {

    @TempDir
    static Path dir;
    private static Path home;
    private static KeyStore trusted;
    private static FtpServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        Path keys = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            trusted.load(in, "secret".toCharArray());
        }

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        listener.setImplicitSsl(true);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        home = Files.createDirectories(dir.resolve("home"));
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("wonder");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static Ftps session() throws Exception {
        Ftps ftps = new Ftps("127.0.0.1", "alice", "wonder", port);
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
        ftps.setServerCertificates(trusted);
        // Apache FtpServer (MINA) may send its greeting before a TLS 1.3 handshake has completed
        ftps.setContextProtocol("TLSv1.2");
        ftps.setTimeout(10000);
        return ftps;
    }

    @Test
    void implicitSessionTransfersFilesAndFiresEvents() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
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
            ftps.uploadDir(local.resolve("up").toFile());
            ftps.setLocalDir(down.toFile());
            ftps.downloadDir("up");
        }
        assertEquals(List.of("a.txt", "b.txt"), Files.list(home.resolve("masked")).map(p -> p.getFileName().toString()).sorted().toList());
        assertEquals("d", Files.readString(home.resolve("up/deep/d.txt")));
        assertEquals("d", Files.readString(down.resolve("up/deep/d.txt")));
    }

    @Test
    void refusingCertificateVerifierFailsTheConnection() throws Exception {
        Ftps ftps = session();
        ftps.setFtpsCertificateVerifier(() -> false);
        assertThrows(FtpException.class, ftps::connect);
        ftps.close();
    }
}
