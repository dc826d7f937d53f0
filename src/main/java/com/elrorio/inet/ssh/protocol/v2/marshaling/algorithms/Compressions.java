/*
 * Supplies the predefined compression entries and helpers that register them on a
 * ComponentCompressionFactory. Because the factory lists names in the order they are first set,
 * the order of these set calls decides the order of names that factory reports.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

public class Compressions {

    public static final ComponentCompressionFactory.Entry NONE =
            ComponentCompressionFactory.Entry.NONE;

    /**
     * Ignores direction and chooses only by mode: COMPRESSION yields a new ZlibCompressor, and any
     * other mode yields a new ZlibDecompressor. Each call creates a fresh instance, so streams
     * never share zlib state.
     */
    public static final ComponentCompressionFactory.Entry ZLIB =
    new ComponentCompressionFactory.Entry("") {

        @Override
        public Compression clientToServerCompressionFor(CompressionFactory.Mode mode) {
            return (mode == CompressionFactory.Mode.COMPRESSION) ? new ZlibCompressor() : new ZlibDecompressor();
        }

        @Override
        public Compression serverToClientCompressionFor(CompressionFactory.Mode mode) {
            return (mode == CompressionFactory.Mode.COMPRESSION) ? new ZlibCompressor() : new ZlibDecompressor();
        }

    };

    public static final ComponentCompressionFactory.Entry[] ALL =
            new ComponentCompressionFactory.Entry[] { NONE, ZLIB };

    public static ComponentCompressionFactory initRequired(ComponentCompressionFactory factory) {
        return factory.set(ComponentCompressionFactory.Entry.NONE);
    }

    public static ComponentCompressionFactory initOptional(ComponentCompressionFactory factory) {
        return factory.set(ZLIB);
    }

    /**
     * Registers the required entry before the optional one, so the required entry's name is added
     * first.
     */
    public static ComponentCompressionFactory initAll(ComponentCompressionFactory factory) {
        initRequired(factory);
        initOptional(factory);
        return factory;
    }

    /**
     * Registers both entries in one set call, in the order NONE then ZLIB.
     */
    public static ComponentCompressionFactory initAllClient(ComponentCompressionFactory factory) {
        return factory.set(ComponentCompressionFactory.Entry.NONE, ZLIB);
    }

    private Compressions() {

    }

}
