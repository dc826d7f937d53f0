package com.elrorio.inet.ftp;

/**
 * Fired when the control connection to the host broke off.
 */
public class FtpConnectionLostEvent extends FtpEvent {

    private final String hostname;

    /**
     * The source must not be null, or EventObject throws IllegalArgumentException.
     */
    public FtpConnectionLostEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    /**
     * A null listener is skipped rather than raising NullPointerException.
     */
    @Override
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.connectionLost(this);
        }
    }
}
