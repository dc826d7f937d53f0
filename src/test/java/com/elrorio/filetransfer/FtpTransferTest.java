/*
 * Runs the shared FileTransferJobs tests against FtpTransfer, with one TestFtpServer serving a
 * temporary home folder for the whole class.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ftp.TestFtpServer;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpTransfer through the FileTransfer interface against the FTP tests' {@link TestFtpServer}.
 */
class FtpTransferTest extends FileTransferJobs {

    private static TestFtpServer server;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        server = new TestFtpServer(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Override
    Path home() {
        return server.home();
    }

    @Override
    FileTransfer transfer(Path localDir) {
        // Each call builds a new client for the given local folder, aimed at the loopback port the
        // server was given.
        return new FtpTransfer("127.0.0.1", server.port(), TestFtpServer.USER, TestFtpServer.PASSWORD,
                localDir.toFile(), Collections.emptySet());
    }
}
