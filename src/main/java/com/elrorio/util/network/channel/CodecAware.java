package com.elrorio.util.network.channel;

import com.elrorio.util.io.Codec;

/**
 * <p>Holder of the codec that turns messages into bytes and back.</p>
 *
 * @param <M> message type
 */
public interface CodecAware<M> {

    /**
     * The codec is typed by M, so it matches the channel's message type.
     */
    Codec<M> getCodec();

    void setCodec(Codec<M> codec);
}
