package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Fired when a server-to-server transfer of a file has ended; the source is the sending session.
 */
public class FxpEndEvent extends EventObject {

    private final Object destination;
    private final String filename;

    /**
     * This is not an FtpEvent, so it goes to FxpListener, not FtpListener. getSource returns the
     * sending session.
     */
    public FxpEndEvent(Object source, Object destination, String filename) {
        super(source);
        this.destination = destination;
        this.filename = filename;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }
}
