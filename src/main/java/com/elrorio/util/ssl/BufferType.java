package com.elrorio.util.ssl;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

/** The two kinds of buffers an {@link SSLEngine} works with, sized by its session. */
enum BufferType {
    APPLICATION {
        @Override
        int sizeFor(SSLSession session) {
            return session.getApplicationBufferSize();
        }
    },
    PACKET {
        @Override
        int sizeFor(SSLSession session) {
            return session.getPacketBufferSize();
        }
    };

    abstract int sizeFor(SSLSession session);

    ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size);
    }

    ByteBuffer allocate(SSLEngine engine) {
        return allocate(sizeFor(engine.getSession()));
    }

    /** Returns a larger buffer holding the remaining bytes of the given one, ready to be written to. */
    ByteBuffer reallocate(SSLEngine engine, ByteBuffer buffer) {
        // Room for the leftover bytes plus one full session size; 300 bytes left and a size of
        // 1000 give 1300.
        ByteBuffer larger = allocate(buffer.remaining() + sizeFor(engine.getSession()));
        // Uses up the old buffer; the new one's position ends after the copied bytes.
        larger.put(buffer);
        return larger;
    }
}
