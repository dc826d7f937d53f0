/*
 * Declares a cipher for one direction as a block length plus a transform from one array region to
 * another, and supplies a pass-through instance.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;

/**
 * Cipher of one direction of the packet stream (RFC 4253 section 6.3).
 */
public interface Encryption {

    int blockLength();

    void apply(byte[] input, int offset, int size, byte[] output, int outOffset) throws OperationException;

    /** "none": the bytes pass unchanged. */
    Encryption NULL = new Encryption() {
        @Override
        public int blockLength() {
            // Eight is returned even though nothing is encrypted, so callers always get a positive
            // block length.
            return 8;
        }

        @Override
        public void apply(byte[] input, int offset, int size, byte[] output, int outOffset) {
            // When input and output are the same region the bytes are already in place, so the
            // copy is skipped. Different regions that overlap still copy correctly, because
            // arraycopy handles overlap.
            if (input != output || offset != outOffset) {
                System.arraycopy(input, offset, output, outOffset, size);
            }
        }

        @Override
        public String toString() {
            return "Encryption.NULL";
        }
    };
}
