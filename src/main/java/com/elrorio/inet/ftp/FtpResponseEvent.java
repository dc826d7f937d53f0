package com.elrorio.inet.ftp;

/**
 * Fired when a reply has been read from the control connection.
 */
public class FtpResponseEvent extends FtpEvent {

    private final String response;

    public FtpResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    /**
     * A null listener is skipped rather than raising NullPointerException.
     */
    @Override
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.responseReceived(this);
        }
    }
}
