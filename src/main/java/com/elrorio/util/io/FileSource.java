/*
 * Exposes a file-system path as a StreamSource, answering read and write permission queries
 * through java.nio.file.Files. It opens a fresh stream on every call, and each returned stream
 * belongs to the caller, who must close it.
 */
package com.elrorio.util.io;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.Checks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@ApiMarker
public class FileSource implements StreamSource {

    /**
     * Protected so subclasses can reach it; it never changes after construction.
     */
    protected final Path path;

    private static final String TO_STRING_PREFIX = decode("");

    public FileSource(Path path) {
        Checks.checkNotNull(path);
        this.path = path;
    }

    public FileSource(File file) {
        this(file.toPath());
    }

    public FileSource(String path) {
        this(Paths.get(path));
    }

    @Override
    public boolean writeAllowed() {
        // Checks the path as it exists now: a path that does not exist yet reports false, even if
        // creating it would succeed.
        return Files.isWritable(path);
    }

    @Override
    public boolean readAllowed() {
        return Files.isReadable(path);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(path);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Uses the default options, which create the file if absent and truncate an existing one
        // to zero length before writing.
        return Files.newOutputStream(path);
    }

    public File file() {
        return path.toFile();
    }

    @Override
    public String toString() {
        return TO_STRING_PREFIX + path +
                '}';
    }

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
