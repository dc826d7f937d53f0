package com.elrorio.util.network.channel;

/**
 * <p>Empty implementation of <code>ByteChannelListener</code>.</p>
 */
final class ByteAdapter implements ByteChannelListener {

    // Instance ------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onData(ByteChannel byteChannel, byte[] bytes, int offset, int len) {
    }


    /** {@inheritDoc} */
    @Override
    public void onReadTimeout(ByteChannel byteChannel) {
    }


    /** {@inheritDoc} */
    @Override
    public void onError(ByteChannel byteChannel, Throwable throwable) {
    }


    /** {@inheritDoc} */
    @Override
    public void onClosed(ByteChannel byteChannel) {
    }


    /** {@inheritDoc} */
    @Override
    public void onEndOfStream(ByteChannel byteChannel) {
    }

}
