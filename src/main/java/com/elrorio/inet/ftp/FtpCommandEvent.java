package com.elrorio.inet.ftp;

/**
 * Fired when a command has been sent on the control connection.
 */
public class FtpCommandEvent extends FtpEvent {

    /**
     * Held exactly as passed, with no check for null or blank text.
     */
    private final String command;

    public FtpCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * A null listener is skipped, so firing the event with none does nothing.
     */
    @Override
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.commandSent(this);
        }
    }
}
