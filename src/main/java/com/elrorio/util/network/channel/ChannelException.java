package com.elrorio.util.network.channel;

/**
 * <p>Thrown when a channel fails to read or write.</p>
 */
public class ChannelException extends ConnectionException {

    // Instance ------------------------------------------------------------------------------------

    public ChannelException() {
    }

    /**
     * Subclasses pass the underlying failure as the cause, such as a socket timeout.
     */
    public ChannelException(Throwable cause) {
        super(cause);
    }
}
