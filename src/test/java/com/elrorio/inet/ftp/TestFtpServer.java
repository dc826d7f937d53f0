package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP tests' peer: an Apache FtpServer on a free 127.0.0.1 port with one user (alice/secret) whose home is the
 * given folder; with implicit TLS, its key is in a key store that keytool makes, which {@link #trusted()} hands out.
 */
public final class TestFtpServer implements AutoCloseable {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    private final FtpServer server;
    private final Path home;
    private final int port;
    /**
     * Synchronized because the Ftplet appends from the server's session threads while tests read
     * from their own.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays null unless implicit TLS was requested.
     */
    private KeyStore trusted;

    public TestFtpServer(Path home) throws Exception {
        this(home, false);
    }

    public TestFtpServer(Path home, boolean implicitTls) throws Exception {
        this.home = home;
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is read after start.
        listenerFactory.setPort(0);
        if (implicitTls) {
            listenerFactory.setImplicitSsl(true);
            // keyStore() also fills trusted, so trusted is set before the constructor returns.
            listenerFactory.setSslConfiguration(keyStore().createSslConfiguration());
        }
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Both the passive bind address and the address announced to clients are loopback, so data
        // connections stay on 127.0.0.1.
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user write under the home, which uploads need.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        serverFactory.getFtplets().put("commands", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                // Recorded before the command runs, so commands the server then refuses appear
                // too; DEFAULT lets processing go on normally.
                commands.add(request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        });

        server = serverFactory.createServer();
        server.start();
        // Read from the listener after start, once the bound port is known.
        port = serverFactory.getListener("default").getPort();
    }

    private SslConfigurationFactory keyStore() throws Exception {
        // deleteOnExit removes entries in the reverse order of registration, so marking the folder
        // first lets the file go before its folder.
        File keys = new File(Files.createTempDirectory("ftps").toFile(), "server.p12");
        keys.getParentFile().deleteOnExit();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same PKCS12 file is loaded again as a KeyStore; it holds the server's certificate
        // for clients to trust.
        trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            trusted.load(in, PASSWORD.toCharArray());
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(PASSWORD);
        return ssl;
    }

    public int port() {
        return port;
    }

    public Path home() {
        return home;
    }

    /** The command lines that clients have sent, in the order received. */
    public List<String> commands() {
        // Returns the live synchronized list, which keeps growing while clients are connected;
        // iterating it needs its lock.
        return commands;
    }

    /** The key store that holds the server's certificate (with implicit TLS only). */
    public KeyStore trusted() {
        return trusted;
    }

    /**
     * Gives the FTP tests in this package an Ftp client for the one user on this port, using the
     * given local folder.
     */
    Ftp client(File localDir) {
        Ftp ftp = new Ftp("127.0.0.1", USER, PASSWORD, port);
        ftp.setLocalDir(localDir);
        return ftp;
    }

    @Override
    public void close() {
        server.stop();
    }
}
