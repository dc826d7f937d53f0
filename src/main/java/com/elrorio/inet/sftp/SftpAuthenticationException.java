/*
 * Exception for a failed login to an SFTP host. It stores the host and user names for callers and
 * builds its message by filling messageFormat with both values.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.ApiMarker;

@ApiMarker
public class SftpAuthenticationException extends SftpException {

    private String hostname;
    private String username;

    private static final String messageFormat = decode("");

    public SftpAuthenticationException(String hostname, String username) {
        // String.format receives hostname first and username second, so the placeholders are
        // filled in that order; a null name appears as "null".
        super(String.format(messageFormat, hostname, username));
        this.hostname = hostname;
        this.username = username;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // Same repeating five-mask scheme as the other decode helpers, with this class's own
            // mask values.
            switch(k % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[k] = (char)(chars[k] ^ mask);
        }
        return new String(chars).intern();
    }
}
