/*
 * Immutable row describing one file: type code, permissions, link count, owner, group, size,
 * timestamp and name. fromFileAttributes builds one from a FileInfo and uses
 * PosixFilePermissions.permissionsOf for its permissions; the constructors reject null references,
 * and toString lists every field using a string table built when the class loads.
 */
package com.elrorio.util.files;

import com.elrorio.util.Checks;
import com.elrorio.util.FileInfo;

public class FileEntry {

    /**
     * Single-character type code; the UnixFileType constructor fills it from that type's lsCode.
     */
    public final char type;
    public final PosixFilePermissions permissions;
    public final int linkCount;
    public final String owner;
    public final String group;
    public final long size;
    public final long timestamp;
    public final String name;
    /**
     * Labels for toString and the owner and group defaults, filled by the static initializer
     * below.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with a mask picked by its position modulo five, and the
            // result is interned.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * Only two types come out: DIRECTORY when isDirectory is true, otherwise REGULAR. The link
     * count is always 1, and an empty owner or group is replaced by a table entry. getOwner and
     * getGroup must not return null, or isEmpty throws.
     */
    public static FileEntry fromFileAttributes(FileInfo attributes) {
        return new FileEntry(attributes.isDirectory() ? UnixFileType.DIRECTORY : UnixFileType.REGULAR,
                             PosixFilePermissions.permissionsOf(attributes), 1, attributes.getOwner().isEmpty() ? STRINGS[1] : attributes.getOwner(), attributes.getGroup().isEmpty() ? STRINGS[0] : attributes.getGroup(),
                             attributes.getSize(), attributes.getLastModified(), attributes.getName());
    }

    /**
     * The type, counts, size and timestamp are stored without range checks; only the four object
     * fields are checked for null.
     */
    public FileEntry(char type, PosixFilePermissions permissions, int linkCount, String owner, String group, long size, long timestamp, String name) {
        this.type = type;
        Checks.checkNotNull(permissions);
        this.permissions = permissions;
        this.linkCount = linkCount;
        Checks.checkNotNull(owner);
        this.owner = owner;
        Checks.checkNotNull(group);
        this.group = group;
        this.size = size;
        this.timestamp = timestamp;
        Checks.checkNotNull(name);
        this.name = name;
    }

    /**
     * Stores the enum's lsCode, so both constructors leave the same char in type.
     */
    public FileEntry(UnixFileType type, PosixFilePermissions permissions, int linkCount, String owner, String group, long size, long timestamp, String name) {
        this(type.lsCode, permissions, linkCount, owner, group, size, timestamp, name);
    }

    public boolean isDirectory() {
        // Decided from the stored char alone, by the UnixFileType helper.
        return UnixFileType.isDirectory(type);
    }

    @Override
    public String toString() {
        // The table entries are used out of index order, so changing a field's label means finding
        // the index used at that position, not the next number in sequence.
        return STRINGS[5] + type +
                STRINGS[2] + permissions +
                STRINGS[8] + linkCount +
                STRINGS[3] + owner + '\'' +
                STRINGS[6] + group + '\'' +
                STRINGS[4] + size +
                STRINGS[9] + timestamp +
                STRINGS[7] + name + '\'' +
                '}';
    }
}
