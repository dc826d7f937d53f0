/*
 * Describes one directory entry: name, type, size, owner, group, permissions, and access and
 * modification times, as returned by FileService.infoAbout and listDirectory. Only name and type
 * are checked non-null. Owner, group and permissions may be null, and the readable and writable
 * helpers return false when permissions is null. NaturalComparator puts directory-like entries
 * ahead of all others, then orders by name.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Checks;
import com.elrorio.util.files.PosixFilePermissions;
import com.elrorio.util.files.UnixFileType;

import java.util.Comparator;

public class PathInfo {

    /**
     * Eight labels decoded at class load. toString takes them out of array order: index 5 comes
     * before the name, index 1 before the type, and index 3 before the modification time.
     */
    private static final String[] labels = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    public final String name;
    public final UnixFileType type;
    public final long size;
    public final String owner;
    public final String group;
    public final PosixFilePermissions permissions;
    public final long accessTime;
    public final long modificationTime;

    public PathInfo(String name, UnixFileType type, long size, String owner, String group,
                    PosixFilePermissions permissions, long accessTime, long modificationTime) {
        Checks.checkNotNull(name);
        this.name = name;
        Checks.checkNotNull(type);
        this.type = type;
        this.size = size;
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.modificationTime = modificationTime;
    }

    public boolean directory() {
        // Treats a symbolic link as a directory too, judging only by the entry's own type. A link
        // to a regular file therefore also returns true here, and NaturalComparator sorts it with
        // directories.
        return type == UnixFileType.DIRECTORY || type == UnixFileType.SYMBOLIC_LINK;
    }

    public boolean link() {
        return type == UnixFileType.SYMBOLIC_LINK;
    }

    public boolean readable() {
        // Checks only the owner's read bit. Group and other bits are ignored, and a null
        // permissions gives false.
        return permissions != null && permissions.ownerCanRead;
    }

    public boolean writable() {
        // Follows the same rule as readable, using the owner's write bit.
        return permissions != null && permissions.ownerCanWrite;
    }

    @Override
    public String toString() {
        return labels[5] + name + '\'' + labels[1] + type + labels[0] + size + labels[7] + owner + '\'' + labels[2] + group + '\'' + labels[6] + permissions + labels[4] + accessTime + labels[3] + modificationTime + '}';
    }

    // Restores a string stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        // The key cycles by index modulo 5, so index 8 takes the case-3 key 75. The decoded string
        // is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static class NaturalComparator implements Comparator<PathInfo> {
        @Override
        public int compare(PathInfo o1, PathInfo o2) {
            // Returns -1 when only o1 is directory-like and 1 when only o2 is. Otherwise it falls
            // back to String.compareTo on the names, which is case-sensitive. A directory named z
            // sorts before a file named a, and among files, B sorts before a.
            return o1.directory() && !o2.directory()
                    ? -1
                    : !o1.directory() && o2.directory()
                    ? 1
                    : o1.name.compareTo(o2.name);
        }
    }

}
