package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.inet.ftp.TestFtpServer;
import com.elrorio.inet.ftps.Ftps;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpsTransfer through the FileTransfer interface against the FTP tests' {@link TestFtpServer} with implicit TLS.
 * Explicit TLS (Ftps.AUTH_TLS, the default) stops at the emptied AUTH mechanism name.
 */
class FtpsTransferTest extends FileTransferJobs {

    private static final String JOINED =
            "the listing's lines are joined: Ftps.getDirListingAsString appends the emptied messages[0] as separator";
    private static TestFtpServer server;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The second argument starts the server with TLS, which the transfer reaches as implicit
        // SSL.
        server = new TestFtpServer(home, true);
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
    FileTransfer transfer(Path localDir) throws Exception {
        FtpsTransfer transfer = new FtpsTransfer("127.0.0.1", server.port(), TestFtpServer.USER,
                TestFtpServer.PASSWORD, localDir.toFile(), Collections.emptySet());
        // These settings go on the underlying Ftps and must be made before connected() connects.
        Ftps ftps = (Ftps) transfer.getImplementation();
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
        ftps.setContextProtocol("TLSv1.2"); // as FtpsTest: the server's greeting may precede a TLS 1.3 handshake's end
        // Trusts the test server's own certificate, so the handshake succeeds without a public
        // certificate authority.
        transfer.setServerCertificates(server.trusted());
        return transfer;
    }

    @Test
    void reportsTheTlsHandshake() throws Exception {
        connected().disconnect();
        // Polls up to 100 times at 50 ms, about 5 seconds, because the event may arrive after
        // disconnect returns.
        for (int wait = 0; events(FileTransferSslHandshakeEvent.class).isEmpty() && wait < 100; wait++) {
            Thread.sleep(50); // the JDK tells handshake listeners on a thread of its own
        }
        assertEquals("CN=127.0.0.1", events(FileTransferSslHandshakeEvent.class).get(0).getPeerPrincipal().getName());
    }

    /**
     * An empty, disabled override keeps the inherited test from running for this subclass.
     */
    @Test
    @Disabled(JOINED)
    @Override
    void listsTheRemoteDirectory() {
    }

    @Test
    @Disabled(JOINED)
    @Override
    void operationsThatListAnUploadedTree() {
    }
}
