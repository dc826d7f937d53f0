package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {

    @TempDir
    static Path home;
    @TempDir
    Path local;
    private static TestFtpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestFtpServer(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void smoke() throws Exception {
        try (Ftp ftp = server.client(local.toFile())) {
            ftp.setDebug(true);
            ftp.connect();
            ftp.makeDir("d");
            ftp.upload("hello".getBytes(), "x.bin");
            System.out.println(Collections.list(ftp.getDirListing()));
            System.out.println(ftp.getDirListingAsString());
            System.out.println(Collections.list(ftp.getNameListing()));
            ftp.download("x.bin");
            assertEquals("hello", new String(Files.readAllBytes(local.resolve("x.bin"))));
        }
    }
}
