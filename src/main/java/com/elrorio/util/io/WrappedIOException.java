package com.elrorio.util.io;

import java.io.IOException;

/** An {@link IOException} carrying another exception as its cause. */
public class WrappedIOException extends IOException {

    /**
     * Lets other failures pass through methods declared to throw only IOException.
     */
    public WrappedIOException(Throwable cause) {
        super(cause);
    }
}
