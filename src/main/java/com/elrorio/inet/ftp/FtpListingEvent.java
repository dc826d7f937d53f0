package com.elrorio.inet.ftp;

import java.util.Enumeration;

/**
 * Fired when a directory listing has been read; it holds the listed {@link FtpFile}s.
 */
public class FtpListingEvent extends FtpEvent {

    private final Enumeration listing;

    /**
     * The enumeration is kept as passed, not copied, so whoever reads it first exhausts it.
     */
    public FtpListingEvent(Object source, Enumeration listing) {
        super(source);
        this.listing = listing;
    }

    @Override
    public void accept(FtpListener listener) {
        // A null listener is skipped.
        if (listener != null) {
            listener.listing(this);
        }
    }
}
