/*
 * Holds a warning text as an immutable value. The constructor rejects a null text through Checks.
 * toString joins a prefix, decoded once at class load, with the text, a closing quote and a brace.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;

public class WarningMessage extends Message {

    /**
     * Decoded a single time in the static initializer, so toString does no decoding work on each
     * call.
     */
    private static final String prefix = decode("");

    public final String message;

    public WarningMessage(String message) {
        Checks.checkNotNull(message);
        this.message = message;
    }

    @Override
    public String toString() {
        return prefix + message + '\'' + '}';
    }

    // Restores a string stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        // Each character is XORed with the key chosen by its index modulo 5, so index 7 falls in
        // case 2 and uses 66. The result is interned, so equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
