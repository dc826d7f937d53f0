package com.elrorio.util.network.channel;

/**
 * <p>Thrown when writing to a channel that is closed.</p>
 */
public class ChannelClosedException extends WriteException {

    // Instance ------------------------------------------------------------------------------------

    public ChannelClosedException() {
    }
}
