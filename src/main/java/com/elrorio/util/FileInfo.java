/*
 * Holds a file's listing attributes (path, name, type character, link count, size, owner, group,
 * modification time, access flags) in mutable fields, built directly or from a java.io.File
 * through fromFile. The type character drives isDirectory and FileInfoComparator's ordering, while
 * equals and hashCode look only at the name. toString joins labels from STRINGS with each field.
 */
package com.elrorio.util;

import java.io.File;

/**
 * Attributes of a file
 * <p/>
 *
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class FileInfo
{
    // fromFile picks these from File.isDirectory: a directory gets type 'd' and link count 3,
    // anything else gets '-' and 1.
    public static final int DIRECTORY_LINK_COUNT = 3;
    public static final int FILE_LINK_COUNT = 1;
    public static final char DIRECTORY_TYPE = 'd';
    public static final char FILE_TYPE = '-';

    // The stored path is basePath as given, not f's own path; owner and group become empty
    // strings, visible is true and valid is false, while size, modification time and read/write
    // flags are read from f at call time.
    public static FileInfo fromFile(final String basePath, final File f)
    {
        return new FileInfo(basePath,
                            f.getName(),
                            f.isDirectory() ? DIRECTORY_TYPE : FILE_TYPE,
                            f.isDirectory() ? DIRECTORY_LINK_COUNT : FILE_LINK_COUNT,
                            f.length(),
                            "",
                            "",
                            f.lastModified(),
                            f.canRead(),
                            f.canWrite(),
                            true,
                            false);
    }

    public FileInfo(final String path,
                    final String name,
                    final char type,
                    final int linkCount,
                    final long size,
                    final String owner,
                    final String group,
                    final long lastModified,
                    final boolean readable,
                    final boolean writable,
                    final boolean visible,
                    final boolean valid)
    {
        super();

        // Path, name, owner and group each pass through Checks.checkNotNull before assignment; the
        // char, numeric and boolean arguments are stored as given.
        Checks.checkNotNull(path);
        this.path = path;
        Checks.checkNotNull(name);
        this.name = name;
        this.type = type;
        this.linkCount = linkCount;
        this.size = size;
        Checks.checkNotNull(owner);
        this.owner = owner;
        Checks.checkNotNull(group);
        this.group = group;
        this.lastModified = lastModified;
        this.readable = readable;
        this.writable = writable;
        this.visible = visible;
        this.valid = valid;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(final String s)
    {
        path = s;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String s)
    {
        Checks.checkNotNull(s);
        name = s;
    }

    public char getType()
    {
        return type;
    }

    public void setType(final char c)
    {
        type = c;
    }

    public int getLinkCount()
    {
        return linkCount;
    }

    public void setLinkCount(final int i)
    {
        linkCount = i;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(final long l)
    {
        // The value is stored only after Checks.checkAtLeast, given a lower bound of 0 and a label
        // from STRINGS, returns.
        Checks.checkAtLeast(l, 0L, STRINGS[0]);
        size = l;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(final String s)
    {
        Checks.checkNotNull(s);
        owner = s;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(final String s)
    {
        Checks.checkNotNull(s);
        group = s;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(final long l)
    {
        lastModified = l;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public void setReadable(final boolean b)
    {
        readable = b;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public void setWritable(final boolean b)
    {
        writable = b;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(final boolean b)
    {
        visible = b;
    }

    public boolean isValid()
    {
        return valid;
    }

    // Decided by the type character alone, so an info built with type 'd' reports a directory
    // whether or not one exists on disk.
    public boolean isDirectory()
    {
        return (type == DIRECTORY_TYPE) & true;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }

        final FileInfo fileInfo = (FileInfo)obj;

        // Path, type, size and every other field are ignored, so infos named 'a.txt' under two
        // different paths are equal.
        return name.equals(fileInfo.name);
    }

    @Override
    public int hashCode()
    {
        // Hashes the name alone, matching equals.
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        // Labels come from STRINGS in a fixed index order that differs from the array order;
        // string fields are closed with a quote.
        return STRINGS[9] + path + '\'' +
               STRINGS[2] + name + '\'' +
               STRINGS[10] + type +
               STRINGS[5] + linkCount +
               STRINGS[4] + size +
               STRINGS[3] + owner + '\'' +
               STRINGS[6] + group + '\'' +
               STRINGS[1] + lastModified +
               STRINGS[8] + readable +
               STRINGS[11] + writable +
               STRINGS[12] + visible +
               STRINGS[7] + valid +
               '}';
    }

    // Restores a string constant stored in encoded form
    private static String decode(final String s)
    {
        // Each char is XORed with a key picked by its index modulo 5 (index 7 uses case 2), and
        // the result is interned.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Built once at class load; toString and setSize read it by index, so the entries must keep
    // their positions.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    private String path;
    private String name;
    private char type;
    private int linkCount;
    private long size;
    private String owner;
    private String group;
    private long lastModified;
    private boolean readable;
    private boolean writable;
    private boolean visible;
    private boolean valid;
}
