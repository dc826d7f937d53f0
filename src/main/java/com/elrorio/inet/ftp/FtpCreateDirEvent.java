/*
 * Event for a created directory, carrying its source, the directory name and a path. accept routes
 * it to the listener's createDir and ignores a null listener. toString joins two fixed labels with
 * both values.
 */
package com.elrorio.inet.ftp;

public class FtpCreateDirEvent extends FtpEvent {

    public FtpCreateDirEvent(Object source, String directory, String path) {
        super(source);
        this.directory = directory;
        this.path = path;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.createDir(this);
    }

    public String getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Label order matters: labels[1] comes before directory and labels[0] before path, so
        // swapping the array entries changes the text.
        return labels[1] + directory + labels[0] + path;
    }

    private String directory;
    private String path;
    private static final String[] labels = {
            decrypt(""),
            decrypt("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        // Index 4 uses the default key, and index 9 wraps to the same key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
