package com.elrorio.util;

import java.io.File;
import java.util.Enumeration;

/**
 * <p/>
 * This class implements the <code>java.util.Enumeration</code>
 * interface and allows for enumerating over files that match
 * a pattern, starting at a certain directory. This directory
 * can be the root directory if desired, and it can also scan
 * recursively.
 *
 */
public class FileEnumerator
    implements Enumeration
{
    public static final boolean DEBUG = false;
    public static final int MAX_DEPTH = 100;   // We can handle 100 deep directory hierarchies.
    public static final int MAX_ENTRIES = 1000;

    String rootPath;                // The path to start processing from
    String currentPath;             // The current path to list children for
    int depth;                      // Index of the deepest directory, 0-based
    int[] childIndexes;             // The current index of the child list, 0-based
    boolean recurse;                // Recurse if true.
    boolean includeDirectories;     // Return directories if true
    boolean matchFullPath;          // Match on the full path or just the filename
    String pattern;                 // The pattern to match
    boolean hasCurrent;             // Do we have a matched pattern?
    File current;                   // The current file object

    boolean needsAdvance;           // Do we need to advance?

    String[] children;              // Array containing the contents of the current directory.

    /**
     * Constructor. Creates a FileEnumerator with the specified
     * settings.
     * <p/>
     *
     * @param path             the path that should be enumerated
     * @param pattern          the pattern to match against
     *                         (e.g. *.txt|*.jpg)
     * @param recurse          true when the various sub-dirs
     *                         should be scanned too
     * @param includeDirectories whether to include
     *                         dirs or not in the result
     * @param fullPathMatching if true then matching will
     *                         be done against the full files path
     *                         otherwise it will be done only
     *                         against the filename.
     */
    public FileEnumerator(final String path,
                          final String pattern,
                          final boolean recurse,
                          final boolean includeDirectories,
                          final boolean fullPathMatching)
    {
        super();
        rootPath = null;
        currentPath = null;
        depth = 0;
        childIndexes = new int[MAX_DEPTH];
        hasCurrent = false;
        current = null;
        needsAdvance = true;
        children = null;

        File startDir = new File(path);
        try
        {
            rootPath = startDir.getCanonicalPath();
        }
        catch(Exception e)
        {
            System.err.println(errorMessage);
            rootPath = startDir.getAbsolutePath();
        }

        currentPath = rootPath;

        for(int i = 0; i < MAX_DEPTH; i++)
        {
            childIndexes[i] = 0;
        }

        this.pattern = pattern;
        this.recurse = recurse;
        this.includeDirectories = includeDirectories;
        this.matchFullPath = fullPathMatching;

        File contDir = new File(rootPath);
        children = contDir.list();
    }

    /**
     Determine if this Enumerator has more elements
     @return True if it has more elements, false if not.
     */
    @Override
    public boolean hasMoreElements()
    {
        if(needsAdvance)
        {
            advance();
        }

        return hasCurrent;
    }

    /**
     * Returns the next element of this enumeration if this
     * enumeration object has at least one more element to
     * provide.
     * <p/>
     *
     * @return The next element in the enumeration.
     */
    @Override
    public Object nextElement()
    {
        if(needsAdvance)
        {
            advance();
        }
        needsAdvance = true;
        return current;
    }


    /**
     * The main method of this class. Loops through the
     * directories and returns the next matching file
     * when it finds one.
     */
    private void advance()
    {
        // Main loop of the enumeration scanner.  Algorithm is as follows:
        // 1.  If all the children of currentPath have been processed, move to the
        //     parent directory and get its list of children.  If we have left the
        //     start directory, we're done, exit the loop.
        // 2.  Process a child.
        //     a.  if child is a directory, skip it, enter it, return it, or return it
        //         and enter it, depending on recurse and includeDirectories.
        //         *   Remember to advance the index of the entry being left.
        //     b.  if child is not a directory, return it if the pattern matches
        //         its full path or its name.
        //     c.  falling off the bottom means the file item did not match the pattern,
        //         so just skip by it.
        while(true)
        {
            // Start of 1 logic
            if(depth == -1)
            { // If we are at the end of the directories, stop
                current = null;
                hasCurrent = false;
                needsAdvance = false;
                return;
            }
            while(needsAdvance && (children == null || childIndexes[depth] == children.length))
            { // If we need to move, and we're at the end of this directory,
                // move to the parent directory.  If we run off the end,
                // stop everything.
                if(--depth < 0)
                {
                    current = null;
                    hasCurrent = false;
                    needsAdvance = false;
                    return;
                }

                if(currentPath.endsWith(File.separator))
                {
                    currentPath = currentPath.substring(0, currentPath.length() - File.separator.length());
                }
                currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
                File tmp = new File(currentPath);
                children = tmp.list();
            }
            // End of 1 logic

            // Start of 2 logic
            String curFile = children[childIndexes[depth]];
            File childFile = new File(currentPath + File.separator + children[childIndexes[depth]]);
            boolean isDir = childFile.isDirectory();

            // start of 2.a logic
            if(isDir)
            {
                if(!recurse && !includeDirectories)
                { // Directories are neither entered nor returned, skip it.
                    childIndexes[depth]++;
                    continue;
                }

                if(recurse && !includeDirectories)
                { // Push into the new directory without returning it.
                    try
                    {
                        currentPath = childFile.getCanonicalPath();
                    }
                    catch(Exception e)
                    {
                        System.err.println(errorMessage);
                        currentPath = childFile.getAbsolutePath();
                    }
                    childIndexes[depth]++; // so we move on to the next item in the list
                    depth++;
                    childIndexes[depth] = 0;  // reset our count
                    File tmp = new File(currentPath);
                    children = tmp.list();
                    continue;
                }

                if(!recurse && includeDirectories)
                { // Return the directory without pushing into it.
                    childIndexes[depth]++; // so we move on to the next item in the list
                    current = childFile;
                    needsAdvance = false;
                    hasCurrent = true;
                    return;
                }

                // Return the directory and push into it.
                try
                {
                    currentPath = childFile.getCanonicalPath();
                }
                catch(Exception e)
                {
                    currentPath = childFile.getAbsolutePath();
                }
                childIndexes[depth]++; // so we move on to the next item in the list

                current = childFile;
                needsAdvance = false;
                hasCurrent = true;
                depth ++; // get ready to go forward.

                childIndexes[depth] = 0;  // reset our count
                File tmp = new File(currentPath);
                children = tmp.list();
                return;
            } // end of 2.a logic

            // Start of 2.b logic
            boolean matches = false;
            if(matchFullPath)
            { // If we're fullpath matching
                matches = matches(pattern,
                                  childFile.getPath());
            }
            else
            {
                matches = matches(pattern,
                                  childFile.getName());
            }

            if(matches)
            {
                childIndexes[depth]++; // so we move on to the next item in the list
                current = childFile;
                needsAdvance = false;
                hasCurrent = true;
                return;
            }

            // falling off the bottom means no pattern match.
            // Just go to the next member.
            childIndexes[depth]++;
        }
    }

    /**
     * Does s1 match with the pattern in s2?
     *
     * @param s2 the pattern
     * @param s1 the string to match against the pattern
     * @return <code>true</code> if it matches, <code>false</code> if it doesn't
     */
    public boolean matches(final String s2, final String s1)
    {
        int i = 0;
        int j = 0;

        for(; ; )
        {
            boolean s1Empty = j >= s1.length();
            boolean isSeparator = i >= s2.length() ? true : s2.charAt(i) == '|';
            // the whole string was consumed at the end of an alternative
            if(s1Empty && isSeparator)
            {
                return true;
            }

            // a '*' also matches when nothing of the string is left
            if(!isSeparator && (!s1Empty || s2.charAt(i) == '*'))
            {
                // a '?' matches any character
                if(s2.charAt(i) == '?')
                {
                    i++;
                    j++;
                    continue;
                }
                if(s2.charAt(i) == '*')
                {
                    i++;
                    // the rest of this alternative only, not the alternatives after it
                    int end = s2.indexOf('|', i);
                    for(int k = s1.length(); k >= j; k--)
                    {
                        if((matches(s2.substring(i, end == -1 ? s2.length() : end), s1.substring(k)) ))
                        {
                            return true;
                        }
                    }
                }
                else if(s2.charAt(i) == s1.charAt(j))
                { // exact match to the next pattern char
                    i++;
                    j++;
                    continue;
                }
            }

            // this alternative does not match, try the next one after '|'
            i = s2.indexOf('|', i);
            if(i == -1)
            {
                return false;
            }
            i++;
            j = 0;
        }
    }

    // Restores a string constant stored in encoded form
    private static String decode(final String s)
    {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String errorMessage = decode("");
}
