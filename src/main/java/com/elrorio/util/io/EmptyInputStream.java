package com.elrorio.util.io;

import java.io.InputStream;

/** An input stream without bytes, e.g. the body of a message that has none. */
public class EmptyInputStream extends InputStream {

    @Override
    public int read() {
        // Every read reports end of stream; non-empty bulk reads inherited from InputStream return
        // -1 too.
        return -1;
    }
}
