/*
 * Event for a removed directory, holding its source, the directory name and a path. accept sends
 * it to the listener's deleteDir unless the listener is null. toString combines the two values
 * with fixed labels.
 */
package com.elrorio.inet.ftp;

public class FtpDeleteDirEvent extends FtpEvent {

    public FtpDeleteDirEvent(Object source, String directory, String path) {
        super(source);
        this.directory = directory;
        this.path = path;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.deleteDir(this);
    }

    public String getPath() {
        return path;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        // labels[1] precedes directory and labels[0] precedes path, the reverse of the array
        // order.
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
        // Keys repeat every five chars; index 5 reuses the first key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
