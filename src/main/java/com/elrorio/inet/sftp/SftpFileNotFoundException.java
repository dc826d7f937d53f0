/*
 * Request failure for a missing remote file, raised with the status code SSH_FX_NO_SUCH_FILE and a
 * fixed message shared by all instances. The file name is kept only in a field that callers read
 * through getFilename.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.v3.messages.StatusCode;
import com.elrorio.util.ApiMarker;

@ApiMarker
public class SftpFileNotFoundException extends RequestException {

    private String filename;

    private static final String message = decode("");

    public SftpFileNotFoundException(String filename) {
        // The message is not formatted with the name, so every instance carries the same text;
        // getFilename is the only way to learn which file failed.
        super(StatusCode.SSH_FX_NO_SUCH_FILE.code, message);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // Masks repeat every five characters, using this class's own values.
            switch(k % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 29;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[k] = (char)(chars[k] ^ mask);
        }
        return new String(chars).intern();
    }
}
