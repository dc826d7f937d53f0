package com.elrorio.inet.ftp;

import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An Apache FtpServer on a free 127.0.0.1 port with one user (alice/secret) whose home is the given folder.
 */
final class TestFtpServer implements AutoCloseable {

    static final String USER = "alice";
    static final String PASSWORD = "secret";

    private final FtpServer server;
    final int port;

    TestFtpServer(Path home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);

        server = serverFactory.createServer();
        server.start();
        Listener listener = serverFactory.getListener("default");
        port = listener.getPort();
    }

    Ftp client(java.io.File localDir) {
        Ftp ftp = new Ftp("127.0.0.1", USER, PASSWORD, port);
        ftp.setLocalDir(localDir);
        return ftp;
    }

    @Override
    public void close() {
        server.stop();
    }
}
