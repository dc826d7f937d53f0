/*
 * An immutable event describing one download: the file name, remote and local paths, size and time
 * are fixed at construction. accept routes the event to a listener's download callback and skips a
 * null listener. toString joins four label strings with the filename, size, time and path; the
 * labels are prepared once in the static initializer.
 */
package com.elrorio.inet.ftp;

public class FtpDownloadEvent extends FtpEvent {

    private final String filename;

    private final String path;

    private final String localPath;

    private final long size;

    private final long time;

    private static final String[] decodedStrings;

    static {
        // XOR-decodes the obfuscated strings
        String[] encoded = {"", "", "", ""};
        String[] strings = new String[encoded.length];
        // Each of the four entries is transformed on its own with the same five-key cycle, and the
        // interned results fill a parallel array that toString reuses.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key depends only on the index within one string, so index 6 gives 6 % 5 = 1
                // and uses key 111.
                switch (i % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 111;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = (new String(chars)).intern();
        }
        decodedStrings = strings;
    }

    public FtpDownloadEvent(Object source, String filename, String path, String localPath, long size, long time) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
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

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.download(this);
    }

    public String toString() {
        // The labels are used out of array order: entries 1, 2 and 3 come before the filename,
        // size and time, and entry 0 comes before the path. localPath is not printed.
        String ss = decodedStrings[1];
        String ss2 = decodedStrings[2];
        String ss3 = decodedStrings[3];
        String ss4 = decodedStrings[0];
        StringBuffer stringbuffer = new StringBuffer(ss);
        stringbuffer.append(filename);
        stringbuffer.append(ss2);
        stringbuffer.append(size);
        stringbuffer.append(ss3);
        stringbuffer.append(time);
        stringbuffer.append(ss4);
        stringbuffer.append(path);
        return stringbuffer.toString();
    }
}
