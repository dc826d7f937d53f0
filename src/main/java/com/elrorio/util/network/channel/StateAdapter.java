package com.elrorio.util.network.channel;

/**
 * <p>Empty implementation of <code>ChannelStateListener</code>.</p>
 */
final class StateAdapter implements ChannelStateListener {

    // Instance ------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onOpen(Channel channel) {
    }


    /** {@inheritDoc} */
    @Override
    public void onClose(Channel channel) {
    }

}
