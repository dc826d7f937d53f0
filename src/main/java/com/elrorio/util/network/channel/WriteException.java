package com.elrorio.util.network.channel;

/**
 * <p>Thrown when a message or data cannot be written to a channel.</p>
 */
public class WriteException extends ChannelException {

    // Instance ------------------------------------------------------------------------------------

    public WriteException() {
    }

    /**
     * ChannelClosedException uses the no-argument form, since it has no cause.
     */
    public WriteException(Throwable cause) {
        super(cause);
    }
}
