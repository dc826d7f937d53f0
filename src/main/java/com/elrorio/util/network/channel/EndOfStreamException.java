package com.elrorio.util.network.channel;

/**
 * <p>Thrown when the peer has closed its side of the channel.</p>
 */
public class EndOfStreamException extends ChannelException {

    // Instance ------------------------------------------------------------------------------------

    public EndOfStreamException(Throwable cause) {
        // The detail message becomes the cause's toString, as Throwable(cause) does.
        super(cause);
    }
}
