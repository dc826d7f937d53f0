/*
 * Static helpers for the file system: creating, copying, renaming and deleting directory trees;
 * measuring sizes; comparing file contents; scanning a file backwards for a byte sequence; listing
 * entries; and computing relative paths and filesystem roots. The class holds no state except the
 * static string table, which is filled once in the static initializer and then read for exception
 * messages, a regex, a system property name and a drive path. Most recursive helpers treat a null
 * result from listFiles as "not a directory or unreadable" and stop there. Relative paths are
 * built by relativePath, which turns both paths into segment lists with pathSegments and passes
 * them to buildRelativePath.
 */
package com.elrorio.util;

import com.elrorio.util.filter.PathFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class FileUtil {

    private static final String[] strings;

    // Decodes the obfuscated message strings
    static {
        // Each of the seven entries is built by XORing every char of a literal with a mask that
        // repeats every five positions, then interning the result. Callers index the table as
        // follows: 0, 3 and 5 are exception messages, 2 is a property key, 1 is a prefix, 4 is a
        // path, and 6 is a regex.
        String[] s = new String[7];
        for (int i = 0; i < s.length; i++) {
            char[] c = "".toCharArray();
            for (int k = 0; k < c.length; ++k) {
                int mask;
                switch (k % 5) {
                    case 0: mask = 38; break;
                    case 1: mask = 52; break;
                    case 2: mask = 99; break;
                    case 3: mask = 15; break;
                    default: mask = 38; break;
                }
                c[k] = (char) (c[k] ^ mask);
            }
            s[i] = new String(c).intern();
        }
        strings = s;
    }

    public static final FileFilter directoryFilter = new AcceptAllFilter();
    public static final FilenameFilter directoryNameFilter = new DirectoryNameFilter();
    public static final FileFilter driveFilter = new DriveFilter();
    public static final FilenameFilter nameFilter = new NameFilter();
    /**
     * Delegates each test to PathFilter.ACCEPT_ALL through a method reference, so it can be passed
     * wherever a DirectoryStream.Filter is expected.
     */
    public static final DirectoryStream.Filter<Path> pathFilter = PathFilter.ACCEPT_ALL::accept;


    /**
     * Wraps any failure, including the checked IOException, in an IllegalArgumentException, so
     * callers do not have to declare it.
     */
    public static File getCanonical(File file) {
        try {
            return file.getCanonicalFile();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static File ensureDirectory(String path) throws IOException {
        return ensureDirectory(new File(path));
    }

    /**
     * Files.createDirectories also creates any missing parents. If a non-directory file already
     * sits at the path, it throws instead. The same File object is returned for chaining.
     */
    public static File ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            Files.createDirectories(directory.toPath());
        }
        return directory;
    }

    /**
     * Children are removed only when recursive is true. Otherwise delete fails on a non-empty
     * directory and false is returned. Results from child deletions are ignored; if one fails, the
     * final delete of source returns false.
     */
    public static boolean deleteTree(File source, boolean recursive) {
        Checks.checkNotNull(source);
        if (source.isDirectory()) {
            File[] contents = source.listFiles();
            if (contents != null && ((contents.length > 0) && recursive)) {
                for (File element : contents) {
                    deleteTree(element, true);
                }
            }
        }
        return source.delete();
    }

    public static void deleteFile(File file) throws IOException {
        // Does nothing when the file is missing, but a non-empty directory makes deleteIfExists
        // throw.
        Files.deleteIfExists(file.toPath());
    }

    public static void deleteQuietly(File file) {
        deleteQuietly(file.toPath());
    }

    /**
     * Swallows every failure, including a non-empty directory, so the caller cannot tell whether
     * anything was deleted.
     */
    public static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walk and visitor errors are discarded, so a partial walk ends silently.
     */
    public static void deleteMatching(Path dir, String regex) {
        try {
            Files.walkFileTree(dir, new RegexFileVisitor(regex));
        }
        catch (Exception ignored) {}
    }

    public static void setLastModified(File file, long timeInMillis) throws IOException {
        // File.setLastModified reports failure only through its boolean, which is turned into an
        // IOException here.
        if (!file.setLastModified(timeInMillis)) {
            throw new IOException(strings[5]);
        }
    }

    public static void setLastModifiedQuietly(File file, long timeInMillis) {
        try {
            setLastModified(file, timeInMillis);
        } catch (Exception ignored) {}
    }

    public static int countEntries(final Path directoryPath, final DirectoryStream.Filter<? super Path> filter)
            throws IOException
    {
        // A missing path or a plain file yields 0 instead of an exception.
        if (!Files.isDirectory(directoryPath)) {
            return 0;
        }
        int directoryListSize = 0;

        // try-with-resources closes the stream even if iteration throws. The filter decides which
        // entries are counted.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directoryPath, filter)) {
            for (Path path : directoryStream) {
                ++directoryListSize;
            }
        }
        return directoryListSize;
    }

    public static void copyDirectory(File directory, File newLocation) throws IOException {
        // Creating the target first means each recursive call also creates its own subdirectory.
        ensureDirectory(newLocation);
        File[] files = directory.listFiles();
        // A null listing means the source is not a readable directory.
        if (files == null) {
            throw new IOException(strings[0]);
        }
        for (File file : files) {
            File newFile = new File(newLocation, file.getName());
            // Entries that are neither regular files nor directories are skipped.
            if (file.isFile()) {
                IoHelper.copyFile(file, newFile);
            } else if (file.isDirectory()) {
                copyDirectory(file, newFile);
            }
        }
    }

    public static void renameTo(File source, File destination) throws IOException {
        if (!source.renameTo(destination)) {
            throw new IOException(
                    String.format(strings[3], source, destination));
        }
    }

    /**
     * Any entry, file or directory, whose name exactly equals directoryName is deleted with its
     * contents. Other directories are searched recursively. A matched directory is not searched
     * further, because it is removed.
     */
    public static void deleteNamed(String directoryName, File start) {
        File[] files = start.listFiles();
        if (files != null && files.length != 0) {
            File[] entries = files;
            int count = entries.length;
            for (int i = 0; i < count; ++i) {
                File f = entries[i];
                if (f.getName().equals(directoryName)) {
                    deleteTree(f, true);
                } else if (f.isDirectory()) {
                    deleteNamed(directoryName, f);
                }
            }
        }
    }

    /**
     * Empties the directory but keeps the directory itself.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (int i = 0; i < files.length; ++i) {
            deleteTree(files[i], true);
        }
    }

    /**
     * Returns the bytes after the (numberOfMatches+1)-th occurrence of matchSequence, counted from
     * the end of the file, or up to the start of the file. For example, numberOfMatches = 1 stops
     * at the second occurrence from the end.
     */
    public static byte[] findBytesFromEnd(
            String fileName, int numberOfMatches, byte[] matchSequence) throws IOException {
        RandomAccessFile file = new RandomAccessFile(fileName, ""); // $NON-NLS$
        try {
            ByteMatcher buffer = new ByteMatcher(numberOfMatches * 70);
            byte[] reversedExpression = (new StringBuffer(new String(matchSequence, Charset.defaultCharset())))
                    .reverse()
                    .toString()
                    .getBytes(Charset.defaultCharset());
            // Reads one byte at a time from the last byte toward offset 0, so the buffer receives
            // the tail in reverse order. That is why it is compared with the reversed sequence.
            long pos = file.length() - 1;

            while (numberOfMatches >= 0 && pos >= 0) {
                file.seek(pos);
                buffer.append((byte) file.read());
                --pos;
                // Reaching the start of the file also counts as a hit, so the loop ends there even
                // if too few matches were found.
                if (buffer.endsWith(reversedExpression) || pos < 0) {
                    --numberOfMatches;
                }
            }
            // Puts the collected bytes back into file order, so the final match now sits at the
            // front and is stripped.
            buffer.reverse();
            if (buffer.startsWith(matchSequence)) {
                buffer.removeRange(0, matchSequence.length);
            }
            return buffer.toArray();
        } finally {
            IoHelper.closeQuietly(file);
        }
    }

    /**
     * For a plain file, listFiles returns null and the file's own length is returned. For a
     * directory, only regular files directly inside it are counted unless recurse is true. For
     * example, a directory with a 10-byte file and a subdirectory holding a 5-byte file gives 10
     * without recursion and 15 with it.
     */
    public static long sizeOf(File file, boolean recurse) {
        File[] contents = file.listFiles();
        if (contents == null) {
            return file.length();
        }
        long size = 0;
        for (File nextElement : contents) {
            if (nextElement.isFile()) {
                size += nextElement.length();
            } else if (recurse) {
                size += sizeOf(nextElement, recurse);
            }
        }
        return size;
    }

    /**
     * Returns the offset of the first differing byte, or -1 when both files are identical. A
     * directory on either side returns 0, which is the same value as a mismatch at the first byte.
     */
    public static long firstMismatch(File file1, File file2) throws IOException {
        if (file1.isDirectory() || file2.isDirectory()) {
            return 0;
        }

        try (InputStream inputStream1 = Files.newInputStream(file1.toPath());
             InputStream inputStream2 = Files.newInputStream(file2.toPath())) {

            BufferedInputStream bis1 = new BufferedInputStream(inputStream1);
            BufferedInputStream bis2 = new BufferedInputStream(inputStream2);
            long position = 0;

            int byte1;
            while ((byte1 = bis1.read()) != -1) {
                int byte2 = bis2.read();

                if (byte2 == -1 || byte1 != byte2) {
                    break;
                }
                position++;
            }

            // If file1 ended early, the loop stops at its length, and file2's length decides. For
            // example, "ab" against "abc" gives 2, and "abc" against "abd" also gives 2.
            if (position != file1.length())
                return position;
            if (position != file2.length())
                return position;

            return -1;
        }
    }

    /**
     * Trims, strips a leading character and everything from the last marker onward, returns early
     * on two exact values, drops one trailing character matching either of two endings, then
     * returns the text after the last of either of two separators.
     */
    public static String lastSegment(String path) {
        String dirName = path.trim();

        if (dirName.startsWith("")) { // $NON-NLS$
            dirName = dirName.substring(1, dirName.lastIndexOf("")); // $NON-NLS$
        }
        if (dirName.equals("")) { // $NON-NLS$
            return dirName;
        }
        if (dirName.equals("")) { // $NON-NLS$
            return dirName;
        }
        if (dirName.endsWith("") || dirName.endsWith("")) { // $NON-NLS$
            dirName = dirName.substring(0, dirName.length() - 1);
        }
        if (dirName.indexOf("") != -1) { // $NON-NLS$
            return dirName.substring(dirName.lastIndexOf("") + 1); // $NON-NLS$
        }
        if (dirName.indexOf("") != -1) { // $NON-NLS$
            return dirName.substring(dirName.lastIndexOf("") + 1); // $NON-NLS$
        }
        return dirName;
    }

    /**
     * Collects absolute path strings of directories with zero entries, at any depth. Non-empty
     * directories are descended into; an unlistable child adds nothing, because its own listing is
     * null.
     */
    public static Vector listEmptyDirectories(File root) {
        Vector children = new Vector();

        File[] files = root.listFiles();
        if (files == null) {
            return children;
        }
        for (int i = 0; i < files.length; ++i) {
            File child = files[i];

            if (child.isDirectory()) {
                File[] contents = child.listFiles();
                if (contents != null && contents.length == 0) {
                    children.add(child.getAbsolutePath());
                } else {
                    children.addAll(FileUtil.listEmptyDirectories(child));
                }
            }
        }
        return children;
    }

    /**
     * Returns absolute paths of every non-directory entry below view, depth first. Directory paths
     * themselves are never added.
     */
    public static Vector listFilePaths(File view) {
        Vector files = new Vector();
        File[] fl = view.listFiles();
        if (fl == null) {
            return files;
        }
        File[] entries = fl;
        int count = entries.length;
        for (int i = 0; i < count; ++i) {
            File f = entries[i];
            if (f.isDirectory()) {
                files.addAll(listFilePaths(f));
            } else {
                files.add(f.getAbsolutePath());
            }
        }
        return files;
    }

    /**
     * Directories are only descended into and are never passed to the filter. If the starting path
     * cannot be listed, for example a plain file, the filter is applied to that path itself.
     */
    public static List listFiltered(File directory, FileFilter filter) {
        List list = new LinkedList();

        File[] files = directory.listFiles();
        if (files == null) {
            if (filter.accept(directory)) {
                list.add(directory);
            }
            return list;
        }
        File[] entries = files;
        int count = entries.length;
        for (int i = 0; i < count; ++i) {
            File file = entries[i];
            if (file.isDirectory()) {
                list.addAll(listFiltered(file, filter));
            } else if (filter.accept(file)) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Lists files and directories in pre-order: each directory comes just before its own contents.
     * Each level's stream is closed before returning.
     */
    public static List<Path> listPaths(Path root, boolean deep) throws Exception {
        List<Path> list = new LinkedList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path dir : stream) {
                list.add(dir);
                if (deep && Files.isDirectory(dir)) {
                    list.addAll(listPaths(dir, true));
                }
            }
        }
        return list;
    }

    /**
     * The result walks from targetDirectory down to referenceDirectory. For example, target /a/b
     * and reference /a/b/c/d give "c" when omitLastSegment is true and "c/d" when it is false.
     */
    public static String relativePath(File targetDirectory, File referenceDirectory, boolean omitLastSegment)
            throws IOException
    {
        return buildRelativePath(
               pathSegments(targetDirectory),
               pathSegments(referenceDirectory),
               omitLastSegment);
    }

    public static String relativePath(File targetDirectory, File referenceDirectory) throws IOException {
        return relativePath(targetDirectory, referenceDirectory, true);
    }

    /**
     * separator is used as a replaceAll replacement string, where backslash and dollar sign have
     * special meaning.
     */
    public static String replaceSeparators(String input, char separator) {
        return input.replaceAll(strings[6], Character.toString(separator));
    }

    public static File[] getRoots() {
    	// If the property named by strings[2] is unset, or its upper-cased value lacks the
    	// strings[1] prefix, the standard File.listRoots result is returned.
    	String osName = System.getProperty(strings[2]);
    	if (osName == null) {
    		return File.listRoots();
    	}
        osName = osName.toUpperCase();
        if (osName.startsWith(strings[1])) {
            return listWindowsDrives();
        }
        return File.listRoots();
    }

    private static File[] listWindowsDrives() {
        File[] roots = (new File(strings[4])).listFiles(driveFilter);
        // Falls back to File.listRoots when the directory at strings[4] cannot be listed.
        return roots != null ? roots : File.listRoots();
    }

    private static List pathSegments(File directory) throws IOException {
        List segments = new LinkedList();
        // Resolving the canonical form first removes "." and ".." and symbolic links, so equal
        // directories produce equal segments. The list runs from leaf to root.
        File dir = directory.getCanonicalFile();

        while (dir != null) {
            segments.add(dir.getName());
            dir = dir.getParentFile();
        }
        return segments;
    }

    // Skips the shared root-side segments, then joins the remaining reference segments with '/'
    private static String buildRelativePath(List targetSegments, List referenceSegments, boolean omitLastSegment) {
        StringBuilder buff = new StringBuilder();
        // Both lists end at the root, so the shared part is compared from the last index
        // backwards. Target segments past the shared part never appear in the result.
        int i1 = targetSegments.size() - 1;
        int i2 = referenceSegments.size() - 1;

        while ((i1 >= 0) && (i2 >= 0) && targetSegments.get(i1).equals(referenceSegments.get(i2))) {
            --i1;
            --i2;
        }
        // Stopping the join at index 1 instead of 0 leaves out the reference leaf, since index 0
        // holds the leaf name.
        int lastIndex = omitLastSegment ? 1 : 0;

        for (int i = i2; i >= lastIndex; --i) {
            buff.append(referenceSegments.get(i));
            if (i > lastIndex) {
                buff.append('/');
            }
        }
        return buff.toString();
    }

    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private FileUtil() {
        super();
    }
}
