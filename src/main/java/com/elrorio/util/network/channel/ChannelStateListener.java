package com.elrorio.util.network.channel;

/**
 * <p>Told when a channel opens or closes.</p>
 */
public interface ChannelStateListener {

    /**
     * The raw Channel type lets one listener receive channels of any message type.
     */
    void onOpen(Channel channel);

    void onClose(Channel channel);
}
