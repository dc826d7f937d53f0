/*
 * Contract for one way of authenticating a client over a transport connection: applyTo returns
 * normally on success and signals failure by throwing. Two checked exceptions name the outcomes:
 * InvalidCredentialsException for a plain rejection, and PartialSuccessException when the server
 * accepted the step but wants more. Each exception builds its message once in a static block, and
 * all instances share that text.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;

public interface ClientAuthentication {
    /**
     * serviceName is passed through into the authentication request.
     */
    void applyTo(TransportConnection connection, String serviceName) throws Exception;
    
    public static class InvalidCredentialsException extends Exception {
        /**
         * A fixed serialVersionUID keeps the serialized form readable across builds of the class.
         */
        private static final long serialVersionUID = -5286313697452543134L;
        private static final String strings;
        
        static {
            // the message is stored XOR-encoded with a repeating five-value key
            char[] chars = "".toCharArray();
            // Each char is XORed with the key for i % 5; for example, index 4 uses key 115.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 114;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings = new String(chars).intern();
        }
        
        public InvalidCredentialsException() {
            super(strings);
        }
    }
    
    public static class PartialSuccessException extends Exception {
        private static final long serialVersionUID = -7082299889016575025L;
        private static final String strings;
        
        static {
            // the message is stored XOR-encoded with a repeating five-value key
            char[] chars = "".toCharArray();
            // Positions 1 and 2 share key 37, so only four distinct keys are used.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 98;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings = new String(chars).intern();
        }
        
        public PartialSuccessException() {
            super(strings);
        }
    }
}
