/*
 * Holds one set of SFTP v4 file attributes. The constructor sets only flags and type, so every
 * other field stays 0, null or empty until a caller fills it in. has tests bits of flags, which is
 * how a caller decides whether a group's values count. The extended map is created with the object
 * and can only be filled, never replaced.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File attributes of version 4 of the SFTP protocol. The type is always present; each other group of fields is
 * present when its bit is set in the flags.
 */
public class FileAttributes {

    public static final int SSH_FILEXFER_ATTR_SIZE = 0x00000001;
    public static final int SSH_FILEXFER_ATTR_PERMISSIONS = 0x00000004;
    public static final int SSH_FILEXFER_ATTR_ACCESSTIME = 0x00000008;
    public static final int SSH_FILEXFER_ATTR_CREATETIME = 0x00000010;
    public static final int SSH_FILEXFER_ATTR_MODIFYTIME = 0x00000020;
    public static final int SSH_FILEXFER_ATTR_ACL = 0x00000040;
    public static final int SSH_FILEXFER_ATTR_OWNERGROUP = 0x00000080;
    public static final int SSH_FILEXFER_ATTR_SUBSECOND_TIMES = 0x00000100;
    /**
     * 0x80000000 is negative as an int, yet has still works with it, because has masks with & and
     * compares against zero rather than testing for a positive result.
     */
    public static final int SSH_FILEXFER_ATTR_EXTENDED = 0x80000000;

    public static final byte SSH_FILEXFER_TYPE_REGULAR = 1;
    public static final byte SSH_FILEXFER_TYPE_DIRECTORY = 2;
    public static final byte SSH_FILEXFER_TYPE_SYMLINK = 3;
    public static final byte SSH_FILEXFER_TYPE_SPECIAL = 4;
    public static final byte SSH_FILEXFER_TYPE_UNKNOWN = 5;

    /**
     * A bit set of the SSH_FILEXFER_ATTR_ constants. It is public and mutable, so storing a
     * group's value without also setting its bit leaves has reporting that group as absent.
     */
    public int flags;
    public byte type;
    public long size;
    public String owner;
    public String group;
    public int permissions;
    public long accessTime;
    public int accessTimeNanos;
    public long createTime;
    public int createTimeNanos;
    public long modifyTime;
    public int modifyTimeNanos;
    public String acl;
    /**
     * LinkedHashMap keeps extension pairs in the order they were put, so iterating the map repeats
     * that insertion order.
     */
    public final Map<String, String> extended = new LinkedHashMap<String, String>();

    public FileAttributes(int flags, byte type) {
        this.flags = flags;
        this.type = type;
    }

    /**
     * Example: flags 0x25 is 0x20 | 0x04 | 0x01, so has(SSH_FILEXFER_ATTR_SIZE),
     * has(SSH_FILEXFER_ATTR_PERMISSIONS) and has(SSH_FILEXFER_ATTR_MODIFYTIME) are true, while
     * has(SSH_FILEXFER_ATTR_ACCESSTIME) is false. A mask with several bits is true when any one of
     * them is set.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }
}
