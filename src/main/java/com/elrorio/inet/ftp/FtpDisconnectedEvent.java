/*
 * An event carrying the hostname it was created with. accept passes the event to a listener's
 * disconnected callback, and toString puts a prefix built once in the static initializer in front
 * of the hostname.
 */
package com.elrorio.inet.ftp;

public class FtpDisconnectedEvent extends FtpEvent {

    private String hostname;

    private static final String decodedStrings;
    static {
        // XOR-decodes the obfuscated string
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by character index, so index 7 takes 7 % 5 = 2
            // and is XORed with 52; applying the same key again restores the character.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        decodedStrings = (new String(chars)).intern();
    }

    public FtpDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void accept(FtpListener listener) {
        // A null listener is ignored instead of raising a NullPointerException.
        if (listener == null) {
            return;
        }
        listener.disconnected(this);
    }

    public String toString() {
        return decodedStrings + hostname;
    }
}
