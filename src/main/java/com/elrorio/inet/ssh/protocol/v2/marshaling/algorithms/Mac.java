/*
 * Defines how a packet MAC is computed and written to a stream, and how a received MAC is checked.
 * It also gives a no-op NULL implementation and the IOException-based exceptions these operations
 * throw.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.io.OutputStream;

public interface Mac {

    int digestLength();
    void apply(byte[] input, byte[] packet, int offset, int length, OutputStream stream) throws OperationException;
    void assertMacValid(byte[] input, byte[] packet, int offset, int length, byte[] macs) throws OperationException;

    /**
     * NULL reports a 0-byte digest, writes nothing and accepts any MAC, so it suits a connection
     * where no MAC is in use.
     */
    Mac NULL = new Mac() {

        public int digestLength() {
            return 0;
        }

        public void apply(byte[] input, byte[] packet, int offset, int length, OutputStream stream) {
        }

        public void assertMacValid(byte[] input, byte[] packet, int offset, int length, byte[] macs) {
        }

    };

    class OperationException extends IOException {

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Falls back to the cause's toString() when the cause has no message, so the message is
         * not null.
         */
        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

    }

    class InvalidMacException extends OperationException {

        private static final String strings;

        static {
            char[] oldString = "".toCharArray();
            int oldLength = oldString.length;

            for (int i = 0; i < oldLength; i++)
                oldString[i] = (char) (oldString[i] ^ ((i % 5 == 0) ? 78 : ((i % 5 == 1) ? 91 : ((i % 5 == 2) ? 122 : ((i % 5 == 3) ? 78 : 54)))));

            strings = new String(oldString).intern();
        }

        /**
         * Every instance carries the same fixed message, taken from the class's static string.
         */
        public InvalidMacException() {
            super(strings);
        }

    }

}
