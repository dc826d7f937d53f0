/*
 * Drives an SSLEngine through its handshake and its outbound close, using SslWrapper to send what
 * the engine emits and SslUnwrapper to feed it peer records. Wraps use an empty application
 * buffer, so they carry only protocol records. The buffer field lives only while a handshake or
 * close runs. Both public methods are synchronized so they never share it at once.
 */
package com.elrorio.util.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

class SslHandshaker {

    private final SSLEngine engine;
    private final SslUnwrapper unwrapper;
    private final SslWrapper wrapper;

    private ByteBuffer buffer;

    SslHandshaker(SSLEngine engine, SslUnwrapper unwrapper, SslWrapper wrapper) {
        this.engine = engine;
        this.unwrapper = unwrapper;
        this.wrapper = wrapper;
    }

    public synchronized void handshake() throws IOException {
        // NOT_HANDSHAKING and FINISHED both mean there is nothing to do, so no buffer is
        // allocated.
        if (isHandshaking()) {
            doHandshake();
        }
    }

    // Keeps sending wrapped output until the engine reports the outbound side done.
    public synchronized void closeOutbound() throws IOException {
        buffer = BufferType.APPLICATION.allocate(engine);
        do {
            flushOutput();
        } while (!engine.isOutboundDone());
        buffer = null;
    }

    private boolean isHandshaking() {
        HandshakeStatus status = engine.getHandshakeStatus();
        return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
    }

    private void doHandshake() throws IOException {
        buffer = BufferType.APPLICATION.allocate(engine);
        // Each pass acts on the current status and then re-checks it. The buffer is cleared only
        // on the normal exit, so after an exception it stays set until the next call allocates a
        // new one.
        for (; ; ) {
            if (needsTask()) {
                runDelegatedTasks();
                flushOutput();
            } else if (needsWrap()) {
                flushOutput();
            } else if (needsUnwrap()) {
                unwrapPending();
            }
            if (!isHandshaking()) {
                buffer = null;
                break;
            }
        }
    }

    private boolean needsTask() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK;
    }

    private void runDelegatedTasks() {
        for (; ; ) {
            Runnable task = engine.getDelegatedTask();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    private boolean needsWrap() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP;
    }

    private void flushOutput() throws IOException {
        // Clear then flip sets the limit to zero, so wrap consumes no application data and emits
        // only handshake or close records.
        buffer.clear();
        buffer.flip();
        wrapper.write(buffer);
    }

    private boolean needsUnwrap() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP;
    }

    private void unwrapPending() throws IOException {
        buffer.clear();
        // The unwrapper may return a larger buffer after an overflow, so the field takes its
        // result.
        buffer = unwrapper.unwrap(buffer);
    }
}
