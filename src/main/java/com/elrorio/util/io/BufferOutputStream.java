package com.elrorio.util.io;

/** Collects the bytes written and puts them into its {@link ByteArrayStream} when closed. */
class BufferOutputStream extends GrowableByteArray {

    private final ByteArrayStream target;

    BufferOutputStream(ByteArrayStream target) {
        this.target = target;
    }

    @Override
    public void close() {
        // The target sees the bytes only after close; each close replaces its buffer.
        target.buffer = toByteArray();
    }
}
