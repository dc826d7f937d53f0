/*
 * Event carrying the old name, new name and path of a rename, delivered to a listener through
 * accept. toString joins three labels, built once by the static block, with those values.
 */
package com.elrorio.filetransfer;

public class FileTransferRenameFileEvent extends FileTransferEvent {
    private static final String[] strings;

    private final String oldFile;
    private final String newFile;
    private final String path;

    public FileTransferRenameFileEvent(FileTransfer fileTransfer, String oldFile, String newFile, String path) {
        super(fileTransfer);
        this.oldFile = oldFile;
        this.newFile = newFile;
        this.path = path;
    }

    public String getOldFile() {
        return oldFile;
    }

    public String getNewFile() {
        return newFile;
    }

    public String getPath() {
        return path;
    }

    /**
     * Double dispatch: each event subclass calls its own listener method, here renameFile.
     */
    public void accept(FileTransferListener fileTransferListener) {
        fileTransferListener.renameFile(this);
    }

    public String toString() {
        // Labels are read in reverse of their fill order, slot 2 first.
        return strings[2] + oldFile + '\'' +
                strings[1] + newFile + '\'' +
                strings[0] + path + '\'' +
                '}';
    }

    // Decodes the string table used by toString()
    static {
        String[] values = new String[3];
        int index = 0;
        String encoded = "";
        int step = -1;
        // The label lets case 1 leave the whole loop; the plain break in case 0 and in default
        // only leaves the switch, so the loop repeats. The passes fill slot 0 (default), then slot
        // 1 (case 0), then slot 2 (case 1).
        decode:
        do {
            String current = encoded;
            char chars[] = current.toCharArray();
            for(int k = 0, l = chars.length; k < l; k++)
                chars[k] ^=
                    k % 5 != 0 ? k % 5 != 2 ? k % 5 != 1 ? k % 5 != 3 ? 80 : 9 : 15 : 121 : 45;

            String decoded = (new String(chars)).intern();
            switch(step) {
            case 1:
                values[index] = decoded;
                break decode;

            case 0:
                values[index] = decoded;
                index = 2;
                encoded = "";
                step = 1;
                break;

            default:
                values[index] = decoded;
                index = 1;
                encoded = "";
                step = 0;
                break;
            }
        } while(true);
        strings = values;
    }
}
