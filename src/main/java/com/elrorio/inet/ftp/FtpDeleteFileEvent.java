/*
 * Event for a deleted file, holding its source, the file name and a path. accept calls the
 * listener's deleteFile, skipping a null listener. toString reports both values with fixed labels.
 */
package com.elrorio.inet.ftp;

public class FtpDeleteFileEvent extends FtpEvent {

    public FtpDeleteFileEvent(Object source, String file, String path) {
        super(source);
        this.file = file;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.deleteFile(this);
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        // Unlike the directory events, labels[0] goes before the file name and labels[1] before
        // the path.
        return labels[0] + file + labels[1] + path;
    }

    private String file;
    private String path;
    private static final String[] labels = {
            decrypt(""),
            decrypt("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        // Index 8 uses the fourth key, since 8 % 5 is 3.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
