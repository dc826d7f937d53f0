package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Fired when one side of a server-to-server transfer failed; the source is the sending session.
 */
public class FxpFailedEvent extends EventObject {

    private final Object destination;
    private final String filename;
    private final Exception exception;

    /**
     * This is not an FtpEvent, so it reaches FxpListener.fxpFailed. The exception is stored as
     * passed, and the source must not be null.
     */
    public FxpFailedEvent(Object source, Object destination, String filename, Exception exception) {
        super(source);
        this.destination = destination;
        this.filename = filename;
        this.exception = exception;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }

    public Exception getException() {
        return exception;
    }
}
