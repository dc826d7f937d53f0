/*
 * Event for a completed connection, carrying its source and the host name it was given. accept
 * calls the listener's connected method and does nothing for a null listener. toString puts a
 * fixed label in front of the host name.
 */
package com.elrorio.inet.ftp;

public class FtpConnectedEvent extends FtpEvent {

    public FtpConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        // The event passes itself, so the listener can read the host name and the source.
        listener.connected(this);
    }

    @Override
    public String toString() {
        return label + hostname;
    }

    private String hostname;
    private static final String label = decrypt("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each char's key is picked by i % 5; index 6 takes the second key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
