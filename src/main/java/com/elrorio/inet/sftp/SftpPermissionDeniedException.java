/*
 * Request failure for a resource the server refused, raised with the SSH_FX_PERMISSION_DENIED
 * status code. Unlike the file-not-found case, the resource name is both formatted into the
 * message and stored for getResource.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.v3.messages.StatusCode;
import com.elrorio.util.ApiMarker;

@ApiMarker
public class SftpPermissionDeniedException extends RequestException {

    private String resource;

    private static final String messageFormat = decode("");

    public SftpPermissionDeniedException(String resource) {
        // messageFormat is filled with the resource as its single argument, so a null resource
        // appears as "null" in the message.
        super(StatusCode.SSH_FX_PERMISSION_DENIED.code, String.format(messageFormat, resource));
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // Masks repeat every five characters, using this class's own values.
            switch(k % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[k] = (char)(chars[k] ^ mask);
        }
        return new String(chars).intern();
    }
}
