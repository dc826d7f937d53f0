package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compression or decompression of one direction's payloads (RFC 4253 section 6.2).
 */
public interface Compression {

    /**
     * @return number of bytes written to the stream
     */
    int apply(byte[] input, int offset, int length, OutputStream stream) throws OperationException;

    /** "none": the payload passes unchanged. */
    Compression NULL = new Compression() {
        @Override
        public int apply(byte[] input, int offset, int length, OutputStream stream) throws OperationException {
            // The bytes are copied through and length is reported as written. A stream IOException
            // is rethrown as OperationException, the interface's only checked error.
            try {
                stream.write(input, offset, length);
                return length;
            } catch (IOException e) {
                throw new OperationException(e);
            }
        }

        @Override
        public String toString() {
            return "Compression.NULL";
        }
    };
}
