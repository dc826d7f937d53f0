package com.elrorio.inet.ftp;

/**
 * This class represents an FTP rename file event.
 * <p/>
 * <p>A <code>FtpRenameFileEvent</code> object has the new file name,
 * the old file name and the path of the parent folder where the file was
 * renamed.
 */

public class FtpRenameFileEvent extends FtpEvent {

    private String oldName;      // name of the item that was renamed
    private String newName;      // new name of the item
    private String path;         // path to the item's parent dir

    /**
     * Constructs a <code>FtpRenameFileEvent</code> object with the old file name,
     * the new file name and the path to the parent folder where the file was renamed.
     *
     * @param source Object that caused the event.
     * @param oldname Old file name.
     * @param newname New file name.
     * @param path Path to the file.
     */
    public FtpRenameFileEvent(Object source, String oldname, String newname, String path) {
        super(source);
        this.oldName = oldname;
        this.newName = newname;
        this.path = path;
    }

    /**
     * Dispatch this event to a listener.
     *
     * @param listener  Object implementing the FtpListener interface.
     * @see	com.elrorio.inet.ftp.FtpEvent
     */
    @Override
    public void accept(FtpListener listener) {
        if (listener != null) // null pointer exception
            listener.renameFile(this);
    }


    /**
     * Returns the path of the folder where the file was successfully renamed.
     * @return The path of the parent of the renamed folder.
     */
    public String getPath() {
        return path;
    }


    /**
     * Returns the old name of the file that was renamed.
     * @return An old file name.
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * Returns the new name of the file that was renamed.
     * @return New file name of the renamed file.
     */
    public String getNewName() {
        return newName;
    }
    

    @Override
    public String toString() {
        return strings[2] + oldName + strings[1] + newName + strings[0] + path;
    }

    private static final String[] strings = new String[3];

    static {
        String[] _strArray = strings;
        int _off = 0;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = strings;
        _off++;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = strings;
        _off++;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = null;


    }

    // XORs each character with a key chosen by its position
    private static char[] decode(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 102;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return chars;
    }

}
