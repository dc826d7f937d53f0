package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens the streams of one resource (a file, a buffer, a pair of streams). */
public interface StreamSource {

    boolean writeAllowed();

    boolean readAllowed();

    InputStream getInputStream() throws IOException;

    /**
     * Sink closes each stream it gets, so every call must open a fresh one.
     */
    OutputStream getOutputStream() throws IOException;
}
