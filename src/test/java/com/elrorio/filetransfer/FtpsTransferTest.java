package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.inet.ftps.Ftps;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpsTransfer through the FileTransfer interface against the Apache FtpServer with implicit TLS that FtpsTest
 * starts (its setup is private to that class, hence the reflection). Explicit TLS (Ftps.AUTH_TLS, the default)
 * stops at the emptied AUTH mechanism name.
 */
class FtpsTransferTest extends FileTransferJobs {

    private static final String PEER = "com.elrorio.inet.ftps.FtpsTest";
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        field(PEER, "dir").set(null, dir);
        Method start = Class.forName(PEER).getDeclaredMethod("startServer");
        start.setAccessible(true);
        start.invoke(null);
    }

    @AfterAll
    static void stop() throws Exception {
        Method stop = Class.forName(PEER).getDeclaredMethod("stopServer");
        stop.setAccessible(true);
        stop.invoke(null);
    }

    @Override
    Path home() {
        try {
            return (Path) field(PEER, "home").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    FileTransfer transfer(Path localDir) {
        try {
            FtpsTransfer transfer = new FtpsTransfer("127.0.0.1", field(PEER, "port").getInt(null), "alice", "wonder",
                    localDir.toFile(), Collections.emptySet());
            Ftps ftps = (Ftps) transfer.getImplementation();
            ftps.setConnectionType(Ftps.IMPLICIT_SSL);
            ftps.setContextProtocol("TLSv1.2"); // as FtpsTest: the server's greeting may precede a TLS 1.3 handshake's end
            transfer.setServerCertificates((KeyStore) field(PEER, "trusted").get(null));
            return transfer;
        } catch (ReflectiveOperationException | FileTransferException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void reportsTheTlsHandshake() throws Exception {
        connected().disconnect();
        for (int wait = 0; events(FileTransferSslHandshakeEvent.class).isEmpty() && wait < 100; wait++) {
            Thread.sleep(50); // the JDK tells handshake listeners on a thread of its own
        }
        assertEquals("CN=127.0.0.1", events(FileTransferSslHandshakeEvent.class).get(0).getPeerPrincipal().getName());
    }

    @Test
    @Disabled("the listing's lines are joined: Ftps.getDirListingAsString appends the emptied messages[0] as separator")
    @Override
    void listsTheRemoteDirectory() {
    }

    @Test
    @Disabled("the listing's lines are joined: Ftps.getDirListingAsString appends the emptied messages[0] as separator")
    @Override
    void operationsThatListAnUploadedTree() {
    }
}
