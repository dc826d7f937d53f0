/*
 * Defines the check that a server's public key is acceptable for a host, and the checked
 * exceptions that report failure. assertKeyValid signals rejection by throwing OperationException,
 * whose subtype InvalidHostKeyException records the offending host and key.
 * OperationException.wrap gives callers a single exception type for arbitrary causes. NULL is an
 * implementation whose check returns normally for every input.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.util.Checks;

import java.net.InetAddress;
import java.security.PublicKey;

/**
 * The interface {@code HostKeyVerificationService} specifies a service that verifies public keys of the SSH server
 */

@SuppressWarnings("java:S2166")
public interface HostKeyVerificationService {

    @SuppressWarnings("java:S2166")
    class InvalidHostKeyException extends OperationException {

        private static final long serialVersionUID = 1361814658990574111L;

        public final InetAddress host;
        public final PublicKey key;

        public InvalidHostKeyException(final InetAddress host, final PublicKey key) {
            // The message is one fixed class-wide string with no host detail; the specific host
            // and key live in the fields.
            super(message);
            Checks.checkNotNull(host);
            this.host = host;
            Checks.checkNotNull(key);
            this.key = key;
        }

        /**
         * Static fields are set during class initialization, before any constructor runs, so
         * super(message) sees the decoded value.
         */
        private static final String message = decode("");

        // Removes the XOR mask from an encoded string literal
        private static String decode(String s) {
            // XORs each character with one of five keys chosen by index mod 5, then interns the
            // result.
            char[] data = s.toCharArray();
            char key;

            int dataLength = data.length;
            for (int i = 0; dataLength > i; i++) {
                switch (i % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 85;
                        break;
                }

                data[i] = (char) (data[i] ^ key);
            }

            return new String(data).intern();
        }

    }

    void assertKeyValid(InetAddress host, PublicKey key) throws OperationException;

    @SuppressWarnings("java:S2166")
    class OperationException extends Exception {

        private static final long serialVersionUID = -8196168395850634791L;

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        public OperationException(Throwable cause) {
            // Falls back to toString when the cause has no message, so new IllegalStateException()
            // yields the message java.lang.IllegalStateException; a null cause throws
            // NullPointerException.
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

        public static OperationException wrap(final Throwable cause) {
            // An OperationException is returned as is rather than nested; any other cause gets
            // wrapped, and null fails in the constructor.
            return cause instanceof OperationException ? (OperationException) cause : new OperationException(cause);
        }

    }

    /**
     * Never throws, so with NULL every host and key passes the check.
     */
    HostKeyVerificationService NULL = new HostKeyVerificationService() {

        @Override
        public void assertKeyValid(final InetAddress host, final PublicKey key) {
        }

    };

}
