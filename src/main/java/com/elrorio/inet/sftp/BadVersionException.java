/*
 * Signals an SFTP version mismatch and keeps the client and server version numbers so callers can
 * read them back through getters. The two-int constructor builds its message from two labels
 * decoded at class load: label 1 goes before the client version and label 0 before the server
 * version. The three-argument constructor takes a message from the caller instead and leaves the
 * labels unused.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.ApiMarker;

@ApiMarker
public class BadVersionException extends SftpException {

    private static final String[] labels = {decode(""), decode("")};

    private final int clientVersion;
    private final int serverVersion;

    public BadVersionException(int clientVersion, int serverVersion) {
        // The labels are static, so they are already decoded when this runs. For client 3 and
        // server 6, the text reads label 1, then 3, then label 0, then 6.
        super(labels[1] + clientVersion + labels[0] + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    /**
     * Stores the versions the same way but passes s to the superclass unchanged.
     */
    public BadVersionException(String s, int clientVersion, int serverVersion) {
        super(s);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    // Restores a string stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        // XORs each character with one of five keys chosen by its index modulo 5, for example
        // index 9 selects 112. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
