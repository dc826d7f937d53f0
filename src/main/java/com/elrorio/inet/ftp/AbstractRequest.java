/*
 * Base for FTP requests. A subclass reports through isValid whether its settings let it run, and
 * sends its command and reads the reply in execute through the given ClientProtocolInterpreter.
 * The helpers check in order: assertIsValid before sending, then assertIsPositive on each reply.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

public abstract class AbstractRequest {

    public abstract boolean isValid();

    public abstract void execute(ClientProtocolInterpreter interpreter) throws FtpException;

    /**
     * Throws FtpException, with the whole reply as its message, when the reply starts with either
     * of the two prefixes.
     */
    protected void assertIsPositive(String reply) throws FtpException {
        if (reply.startsWith("") || reply.startsWith("")) {
            throw new FtpException(reply);
        }
    }

    protected void assertIsValid() {
        // Passes isValid to Checks.checkArgument, with the fixed message for a failed check.
        Checks.checkArgument(isValid(), assertMessage);
    }

    private static final String assertMessage = decrypt("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with the key chosen by its index modulo 5, so index 7 uses the third
        // key. Interning lets equal constants share one String.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
