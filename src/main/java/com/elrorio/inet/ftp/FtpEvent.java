package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Base class of the events an FTP session hands to its {@link FtpListener}s.
 */
public abstract class FtpEvent extends EventObject {

    /**
     * The control value the FTP classes test before each step; 0 lets them run as written.
     */
    public static int controlFlag;

    /**
     * EventObject rejects a null source with IllegalArgumentException, so every subclass needs a
     * non-null source.
     */
    protected FtpEvent(Object source) {
        super(source);
    }

    /**
     * Hands this event to the listener method that matches its type.
     *
     * @param listener the listener
     */
    public abstract void accept(FtpListener listener);
}
