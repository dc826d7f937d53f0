/*
 * Immutable set of twelve Unix permission flags: read, write and execute for owner, group and
 * other, plus setuid, setgid and the directory deletion restriction. permissionsOf derives flags
 * from a FileInfo's readable and writable state, ownerDirectoryPermissions gives a fixed
 * owner-only set, and toString lists every flag using a string table built when the class loads.
 */
package com.elrorio.util.files;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.FileInfo;

/**
 * Permissions of a file
 */
@ApiMarker
public class PosixFilePermissions {

    /**
     * Nine rwx flags, in owner, group, other order.
     */
    public final boolean ownerCanRead;
    public final boolean ownerCanWrite;
    public final boolean ownerCanExecute;
    public final boolean groupCanRead;
    public final boolean groupCanWrite;
    public final boolean groupCanExecute;
    public final boolean otherCanRead;
    public final boolean otherCanWrite;
    public final boolean otherCanExecute;
    /**
     * Special bits; neither factory here ever sets them.
     */
    public final boolean setUserIdOnExecution;
    public final boolean setGroupIdOnExecution;
    public final boolean directoryDeletionRestricted;
    /**
     * Field labels for toString, filled by the static initializer below.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with a mask picked by its position modulo five, and each
            // result is interned.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * The same readable and writable values go to owner, group and other, and every execute and
     * special bit stays false. For example, a file that is readable but not writable gives r--
     * three times (mode 0444); readable and writable gives rw-rw-rw- (0666).
     */
    public static PosixFilePermissions permissionsOf(FileInfo files) {
        return new PosixFilePermissions(files.isReadable(), files.isWritable(), false,
                                        files.isReadable(), files.isWritable(), false,
                                        files.isReadable(), files.isWritable(), false,
                                        false, false, false);
    }

    /**
     * Owner gets read, write and execute; group and other get nothing, which is rwx------ (mode
     * 0700).
     */
    public static PosixFilePermissions ownerDirectoryPermissions() {
        return new PosixFilePermissions(true, true, true,
                                        false, false, false,
                                        false, false, false,
                                        false, false, false);
    }

    /**
     * The order of the twelve booleans is easy to swap by mistake: three owner flags, three group
     * flags, three other flags, then setuid, setgid and deletion restriction.
     */
    public PosixFilePermissions(boolean ownerCanRead, boolean ownerCanWrite, boolean ownerCanExecute, boolean groupCanRead, boolean groupCanWrite, boolean groupCanExecute, boolean otherCanRead, boolean otherCanWrite, boolean otherCanExecute, boolean setUserIdOnExecution, boolean setGroupIdOnExecution, boolean directoryDeletionRestricted) {
        this.ownerCanRead = ownerCanRead;
        this.ownerCanWrite = ownerCanWrite;
        this.ownerCanExecute = ownerCanExecute;
        this.groupCanRead = groupCanRead;
        this.groupCanWrite = groupCanWrite;
        this.groupCanExecute = groupCanExecute;
        this.otherCanRead = otherCanRead;
        this.otherCanWrite = otherCanWrite;
        this.otherCanExecute = otherCanExecute;
        this.setUserIdOnExecution = setUserIdOnExecution;
        this.setGroupIdOnExecution = setGroupIdOnExecution;
        this.directoryDeletionRestricted = directoryDeletionRestricted;
    }

    @Override
    public String toString() {
        // Labels are taken from the table out of index order, so each field is paired with a fixed
        // index rather than its position in the list.
        return STRINGS[4] + ownerCanRead +
                STRINGS[11] + ownerCanWrite +
                STRINGS[5] + ownerCanExecute +
                STRINGS[3] + groupCanRead +
                STRINGS[1] + groupCanWrite +
                STRINGS[6] + groupCanExecute +
                STRINGS[2] + otherCanRead +
                STRINGS[0] + otherCanWrite +
                STRINGS[7] + otherCanExecute +
                STRINGS[8] + setUserIdOnExecution +
                STRINGS[9] + setGroupIdOnExecution +
                STRINGS[10] + directoryDeletionRestricted +
                '}';
    }
}
