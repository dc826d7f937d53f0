/*
 * Signals a connection attempt that ran out of time. Since it extends ConnectionException, code
 * that catches that type also catches timeouts, and its fixed message is built once when the class
 * is initialized.
 */
package com.elrorio.util.network.channel;

/**
 * <p>Thrown when a connection attempt times out.</p>
 */
public class ConnectTimeoutException extends ConnectionException {

    // Instance ------------------------------------------------------------------------------------


    /**
     * <p>Creates a new <code>ConnectTimeoutException</code> instance.</p>
     */
    public ConnectTimeoutException() {
        // No constructor takes a message or cause, so every instance carries the one message
        // prepared in the static block.
        super(strings);
    }


    // Private -------------------------------------------------------------------------------------

    private static final String strings;

    static {
        // XOR-decodes the message with a five-character key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes every instance share a single String object.
        strings = new String(chars).intern();
    }
}
