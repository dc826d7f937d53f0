/*
 * Event for a change of working directory, carrying its source and the new directory name. accept
 * dispatches it to the listener's changeDir, so each event type picks its own listener method. A
 * null listener is ignored.
 */
package com.elrorio.inet.ftp;

public class FtpChangeDirEvent extends FtpEvent {

    public FtpChangeDirEvent(Object source, String directory) {
        super(source);
        this.directory = directory;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.changeDir(this);
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" when directory is null.
        return label + directory;
    }

    private String directory;
    private static final String label = decrypt("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        // Key index is i % 5, so positions 0, 5 and 10 share the first key. The work is done on
        // the array from toCharArray.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
