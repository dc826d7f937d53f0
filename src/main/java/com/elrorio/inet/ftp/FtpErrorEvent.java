/*
 * An event holding a filename, remote path, local path and integer mode. toString passes all four
 * values to String.format with a pattern produced once in the static initializer. accept has an
 * empty body, so a listener gets no callback from this event.
 */
package com.elrorio.inet.ftp;

public class FtpErrorEvent extends FtpEvent {

    private final String filename;

    private final String path;

    private final String localPath;

    private final int mode;

    private static final String decodedStrings;
    static {
        // XOR-decodes the obfuscated format string
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by index modulo 5, and positions 2 and 4 share the value 25. So
            // index 7 (7 % 5 = 2) and index 9 (9 % 5 = 4) use the same key.
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        decodedStrings = (new String(chars)).intern();
    }


    public FtpErrorEvent(Object source, String filename, String path, String localPath, int mode) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * The stored int mode is widened to long on return.
     */
    public long getMode() {
        return mode;
    }

    public void accept(FtpListener listener) {
    }

    public String toString() {
        return String.format(decodedStrings, filename, path, localPath, Integer.valueOf(mode));
    }
}
