package com.elrorio.filetransfer;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpTransfer through the FileTransfer interface against the Apache FtpServer of the FTP tests (TestFtpServer,
 * package-private in com.elrorio.inet.ftp, hence the reflection).
 */
class FtpTransferTest extends FileTransferJobs {

    @TempDir
    static Path home;
    private static AutoCloseable server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Class<?> type = Class.forName("com.elrorio.inet.ftp.TestFtpServer");
        Constructor<?> constructor = type.getDeclaredConstructor(Path.class);
        constructor.setAccessible(true);
        server = (AutoCloseable) constructor.newInstance(home);
        port = field(type.getName(), "port").getInt(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Override
    Path home() {
        return home;
    }

    @Override
    FileTransfer transfer(Path localDir) {
        return new FtpTransfer("127.0.0.1", port, "alice", "secret", localDir.toFile(), Collections.emptySet());
    }
}
