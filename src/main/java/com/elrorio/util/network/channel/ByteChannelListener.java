/*
 * Callback interface through which a byte channel hands over received byte ranges and reports read
 * timeouts, errors, closing and end of stream.
 */
package com.elrorio.util.network.channel;

/**
 * <p>Receives the data and events of a <code>ByteChannel</code>.</p>
 */
public interface ByteChannelListener {

    void onData(ByteChannel byteChannel, byte[] bytes, int offset, int len);

    void onReadTimeout(ByteChannel byteChannel);

    void onError(ByteChannel byteChannel, Throwable throwable);

    void onClosed(ByteChannel byteChannel);

    void onEndOfStream(ByteChannel byteChannel);
}
