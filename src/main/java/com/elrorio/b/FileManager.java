package com.elrorio.b;

import com.elrorio.util.IoHelper;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PathFilterBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages files.
 */
public class FileManager {

    private Set<FileListener> listeners = new CopyOnWriteArraySet<FileListener>();
    private volatile boolean ageLimitEnabled = false;
    private volatile int maxAgeDays = 0;

    /**
     * Reads the contents of a given file into a byte array object.
     *
     * @param file the file
     * @return the file bytes.
     * @throws IOException if a disk I/O error occurred
     */
    public byte[] readBytes(File file) throws IOException {
        return IoHelper.readFileBytes(file);
    }

     /**
     * Adds the specified listener to this file manager
     * if it has not been added already.
     *
     * @param listener the listener to add
     */
    public void addListener(FileListener listener) {
        listeners.add(listener);
    }

    /**
     * Appends the source file to the destination file.
     *
     * @param src  the source file to append, which must exist
     * @param dest the destination file, the file to which the source is to be
     *             appended; it need not already exist
     * @throws IOException if an error occurs
     */
    public void appendFile(File src, File dest)
            throws IOException {
        if (src == null) {
            return;
        }
        if (src.isFile() &&
                !dest.isDirectory()) {
            IoHelper.copyFileToStreamAndClose(src, new FileOutputStream(dest, true));
            return;
        }
        if (src.isDirectory()) {
            throw new IOException(messages[10]
                    + src.getAbsolutePath());
        }
        if (dest.isDirectory()) {
            throw new IOException(messages[9]
                    + dest.getAbsolutePath());
        }
    }

    /**
     * Writes specified bytes to a file.
     *
     * @param bytes  the bytes to write
     * @param file the file
     * @throws IOException if an I/O error occurred
     */
    public void writeBytes(byte[] bytes, File file) throws IOException {
        IoHelper.writeBytes(bytes, new FileOutputStream(file, true));
    }

    public void writeRange(byte[] bytes, int start, int bytesTransferred, File file) throws IOException{
        OutputStream os = new FileOutputStream(file, true);
        try{
            os.write(bytes, start, bytesTransferred);
        } finally {
            IoHelper.closeQuietly(os);
        }
    }

    /**
     * Appends the source files to the destination file.
     *
     * @param src  the source files to append to the destination file
     * @param dest the destination file
     * @throws IOException if an error occurs
     */
    public void appendFiles(File[] src,
                            File dest)
            throws IOException {
        for (File aSrc : src) {
            appendFile(aSrc, dest);
        }
    }

    /**
     * Appends the source files, obtained using the enumeration supplied, to
     * the destination file.
     *
     * @param src  the source files to append to the destination file
     * @param dest the destination file
     * @throws IOException if an error occurs
     */
    @SuppressWarnings("unchecked")
    public void appendFiles(Enumeration src,
                            File dest)
            throws IOException {
        while (src.hasMoreElements()) {
            File f = (File) src.nextElement();
            appendFile(f, dest);
        }
    }

    /**
     * Clears a specified directory.
     *
     * @param dir the directory to clear
     * @throws IOException if an error occurs
     */
    public void clearDirectory(File dir)
            throws IOException {
        if (dir == null ||
                !dir.exists() ||
                !dir.isDirectory()) {
            return;
        }

        String dirPath = dir.getAbsolutePath();
        String[] paths = dir.list();
        if (paths == null) {
            return;
        }
        for (String path1 : paths) {
            delete(new File(dir, path1));
        }
    }

    /**
     * Copies the source file to the destination location.
     *
     * @param src  the source file to copy
     * @param dest the destination location; if this is a directory,
     *             the source file gets copied into it
     * @throws IOException if an error occurs
     */
    public void copyFile(File src,
                         File dest)
            throws IOException {
        if (src == null ||
                src.exists() == false) {
            throw new IOException(
                    messages[7]
                            + (src != null ? src.getAbsolutePath() :
                            messages[5])
                            + messages[6]);
        }
        boolean copied = false;
        if (src.isFile()) {
            if (dest.isDirectory() == false) {
                copyFileTo(src, dest);
                copied = true;
            }
            else {
                copyFileInto(src, dest);
                copied = true;
            }
        }
        else if (src.isDirectory()) {
            if (dest.isDirectory()) {
                copyDirectoryInto(src, dest);
                copied = true;
            }
        }
        if (!copied) {
            StringBuilder sb = new StringBuilder();
            sb.append(messages[2]);
            sb.append(src.getAbsolutePath());
            sb.append(messages[1]);
            sb.append(dest.getAbsolutePath());
            throw new IOException(sb.toString());
        }
    }

    /**
     * Copies the source files to the destination location.
     *
     * @param src  the source files to copy
     * @param dest the destination location; if this is a directory,
     *             the source files gets copied into it
     * @throws IOException if an error occurs
     */
    public void copyFiles(File[] src,
                          File dest)
            throws IOException {
        if (src == null) {
            return;
        }
        for (File aSrc1 : src) {
            copyFile(aSrc1, dest);
        }
    }

    /**
     * Copies the source files, obtained using the enumeration, to the destination
     * location.
     *
     * @param src  the source files to copy
     * @param dest the destination location; if this is a directory,
     *             the source file gets copied into it
     * @throws IOException if an error occurs
     */
    @SuppressWarnings("unchecked")
    public void copyFiles(Enumeration src,
                          File dest)
            throws IOException {
        while (src.hasMoreElements()) {
            File f = (File) src.nextElement();
            copyFile(f, dest);
        }
    }

    /**
     * Copies the source directory.
     *
     * @param src      the source directory to copy
     * @param dest     the destination location
     * @param preparse if the directory file hierarchy should be created
     *                 starting from destination path; if <code>false</code>,
     *                 then copying starts from the destination path given
     * @throws IOException if an error occurs
     */
    public void copyDirectory(File src,
                              File dest,
                              boolean preparse)
            throws IOException {
        if (src == null ||
                src.exists() == false ||
                src.isDirectory() == false) {
            return;
        }
        File realDest = preparse ?
                new File(dest, src.getName()) : dest;
        if (directoryExists(realDest) == false) {
            boolean b = realDest.mkdirs();
            if (b == false) {
                throw new IOException(
                        messages[3]);
            }
            preserveTimestamp(src, realDest);
        }

        File[] filesToCopy = src.listFiles();
        if (filesToCopy == null) {
            return;
        }
        for (File fileToCopy : filesToCopy) {
            boolean copied = false;

            if (fileToCopy.isFile() && realDest.isDirectory()) {
                copyFileInto(fileToCopy, realDest);
                copied = true;
            }
            else if (fileToCopy.isDirectory() && realDest.isDirectory()) {
                copyDirectory(fileToCopy,
                        realDest,
                        true);
                copied = true;
            }
            if (copied == false) {
                StringBuilder sb = new StringBuilder();
                sb.append(messages[2]);
                sb.append(src.getAbsolutePath());
                sb.append(messages[1]);
                sb.append(dest.getAbsolutePath());
                throw new IOException(sb.toString());
            }
        }
    }

    /**
     * Deletes an array of files/directories.
     *
     * @param src the files to delete
     * @throws IOException if an I/O error occurred
     */
    public void deleteAll(File[] src)
            throws IOException {
        for (File aSrc : src) {
            delete(aSrc);
        }
    }

    /**
     * Deletes all files which names match the supplied name pattern.
     *
     * @param dir     the parent of the files to search
     * @param pattern the file wildcard pattern
     * @throws Exception if an I/O error occurred
     */
    public void deleteMatching(File dir, String pattern)
            throws Exception {
        if (dir == null) {
            dir = new File("");
        }

        pattern = sanitizePattern(pattern);

        File[] files = dir.listFiles();
        boolean deletionFailed = false;
        PathFilter pf = new PathFilterBuilder().defaults().build(pattern);
        if (files == null) {
            return;
        }
        for (File filesToDelete : files) {
            if (filesToDelete.isFile() &&
                    pf.accepts(filesToDelete.getName())) {
                try {
                    delete(filesToDelete);
                }
                catch (IOException ioex) {
                    deletionFailed = true;
                }
            }
        }
        if (deletionFailed) {
            throw new IOException(
                    messages[8]
                            + dir.getAbsolutePath());
        }
    }

    /**
     * Deletes the specified file, directory and all its contents.
     *
     * @param src the file to delete
     * @throws IOException if an I/O error occurred
     */
    public void delete(File src) throws IOException {
        if (src == null ||
                !src.exists()) {
            return;
        }
        String srcPath = src.getAbsolutePath();
        if (src.isFile()) {
            // with the age limit enabled, files that are not old enough are kept
            if (ageLimitEnabled && !isOlderThanDays(src, maxAgeDays)) {
                return;
            }
            if (src.delete()) {
                notifyDeleted(srcPath);
                return;
            }
            throw new IOException(messages[4] + srcPath);
        }
        final File[] files = src.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }

        // with the age limit enabled, directories that still hold kept files are left in place
        if (ageLimitEnabled && src.listFiles().length != 0) {
            return;
        }
        if (src.delete()) {
           notifyDeleted(srcPath);
        }
        else {
            throw new IOException(messages[4] + srcPath);
        }
    }

    /**
     * Moves the source directory to the destination directory.
     *
     * @param src  the source directory to move
     * @param dest the destination directory into which to move
     * @throws IOException if an I/O error occurred
     */
    public void moveFile(File src,
                         File dest)
            throws IOException {
        File[] files = {src};
        moveFiles(files, dest);
    }

    /**
     * Move the source directories to the destination directory.
     *
     * @param src source directories to move
     * @param dst destination directory into which to move
     * @throws IOException is failed
     */
    public void moveFiles(final File[] src, final File dst) throws IOException {
        if (src == null) {
            throw new IOException(messages[0]);
        }
        copyFiles(src, dst);
        deleteAll(src);
    }

    /**
     * Moves the source directories, obtained using the enumeration, to the
     * destination directory.
     *
     * @param src  an enumeration of the source directories to copy
     * @param dest the destination directory into which to copy
     * @throws IOException if an I/O error occurred
     */
    public void moveFiles(Enumeration src,
                          File dest)
            throws IOException {
        Vector<File> vector = new Vector<File>();
        while (src.hasMoreElements()) {
            File aFile = (File) src.nextElement();
            vector.add(aFile);
        }
        File[] files = new File[vector.size()];
        int i = 0;
        while (i < vector.size()) {
            files[i] = (File) vector.get(i);
            i++;
        }
        moveFiles(files, dest);
    }

    /**
     * Removes the specified listener from this file manager.
     *
     * @param listener the listener to remove
     */
    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets max age in days difference to consider that file must be deleted
     *
     * @param maxAgeDays int maxAgeDays
     */
    public void setMaxAgeDays(int maxAgeDays) {
        this.maxAgeDays = maxAgeDays;
    }

    public void setAgeLimitEnabled(boolean ageLimitEnabled) {
        this.ageLimitEnabled = ageLimitEnabled;
    }

    /**
     * Notifies this <code>FileManager</code> listeners that the source file/directory
     * has been copied to destination file/directory.
     *
     * @param src  the source file or directory copied
     * @param dest the destination file or directory in which the
     *             source contents are copied
     */
    protected void notifyCopied(File src, File dest) {
        FileCopiedEvent event =
                new FileCopiedEvent(this,
                        src.getAbsolutePath(),
                        dest.getAbsolutePath());
        for (FileListener fl : listeners) {
            fl.fileCopied(event);
        }
    }

    /**
     * Notifies this <code>FileManager</code> listeners that the file/directory
     * with the path supplied has been deleted.
     *
     * @param path the path of the file/directory deleted
     */
    protected void notifyDeleted(String path) {
        FileDeletedEvent event = new FileDeletedEvent(this,
                path);
        for (FileListener fl : listeners) {
            fl.fileDeleted(event);
        }
    }

    /**
     * Notifies this <code>FileManager</code> listeners that the file/directory
     * with the path supplied has been renamed.
     *
     * @param src  the path of the file/directory renamed
     * @param dest the new path of the file/directory renamed
     */
    protected void notifyRenamed(String src, String dest) {
        FileRenamedEvent event =
                new FileRenamedEvent(this,
                        src,
                        dest);
        for (FileListener fl : listeners) {
            fl.fileRenamed(event);
        }
    }

    private static String fillEmptyNames(String pattern) {
        StringTokenizer names =
                new StringTokenizer(pattern, "", true);
        if (names.hasMoreElements()) {
            StringBuilder namesBuilder =
                    new StringBuilder();
            while (names.hasMoreTokens()) {
                String name = names.nextToken();
                if (name.equals("")) {
                    namesBuilder.append(messages[13]);
                }
                else {
                    namesBuilder.append(name);
                }
            }
            return namesBuilder.toString();
        }
        return pattern;
    }

    private static String fillEmptyPaths(String pattern) {
        StringTokenizer paths =
                new StringTokenizer(pattern, "", true);
        if (paths.hasMoreElements()) {
            StringBuilder pathsBuilder =
                    new StringBuilder();
            while (paths.hasMoreTokens()) {
                String path = paths.nextToken();
                if (path.equals("")) {
                    pathsBuilder.append(messages[14]);
                }
                else {
                    pathsBuilder.append(path);
                }
            }
            return pathsBuilder.toString();
        }
        return pattern;
    }

    private static String sanitizePattern(String pattern) {
        return fillEmptyNames(fillEmptyPaths(pattern));
    }

    private void copyDirectoryInto(File src,
                                   File dest)
            throws IOException {
        copyDirectory(src, dest, true);
    }

    private void preserveTimestamp(File src,
                                   File dest)
            throws IOException {
        boolean setModified = dest.setLastModified(src.lastModified());
        if (setModified == false) {
            throw new IOException(
                    messages[11]);
        }
    }

    private void copyFileInto(File src,
                              File dest)
            throws IOException {
        File target = new File(dest, src.getName());
        copyFileTo(src, target);
    }

    private void copyFileTo(File src,
                            File dest)
            throws IOException {
        if (dest.exists() &&
                dest.canWrite() == false) {
            throw new IOException(
                    messages[12]
                            + dest.getAbsolutePath());
        }
        IoHelper.copyFile(src, dest);
        preserveTimestamp(src, dest);
        notifyCopied(src, dest);
    }

    private boolean directoryExists(File path) {
        if (path.exists() == false) {
            return false;
        }
        return path.isDirectory();
    }

    private boolean isOlderThanDays(File src, int days) {
        long lastModified = src.lastModified();
        Calendar past = Calendar.getInstance();
        past.setTime(new Date(lastModified));

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_YEAR, -days);

        return !today.before(past);
    }

    private static final String[] messages;

    // Decodes the message table, one entry per pass.
    static {
        String[] deobfuscated = new String[15];
        String value;
        String[] source = deobfuscated;
        int position = 0;
        String deobfuscatedValue = "";
        int action = -1;
        while (true) {
            value = deobfuscatedValue;
            int chunkIndex = action;
            char[] charArray = value.toCharArray();
            int dataLength = charArray.length;
            char[] characters = charArray;
            for (int i = 0; dataLength > i; i++) {
                char[] data = characters;
                int index = i;
                char c = data[index];
                int key;
                switch (i % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 121;
                        break;
                    default:
                        key = 67;
                        break;
                }
                data[index] = (char) (c ^ key);
            }
            String result = new String(characters).intern();
            switch (chunkIndex) {
                case 0:
                    source[position] = result;
                    source = deobfuscated;
                    position = 2;
                    deobfuscatedValue = "";
                    action = 1;
                    continue;
                case 1:
                    source[position] = result;
                    source = deobfuscated;
                    position = 3;
                    deobfuscatedValue = "";
                    action = 2;
                    continue;
                case 2:
                    source[position] = result;
                    source = deobfuscated;
                    position = 4;
                    deobfuscatedValue = "";
                    action = 3;
                    continue;
                case 3:
                    source[position] = result;
                    source = deobfuscated;
                    position = 5;
                    deobfuscatedValue = "";
                    action = 4;
                    continue;
                case 4:
                    source[position] = result;
                    source = deobfuscated;
                    position = 6;
                    deobfuscatedValue = "";
                    action = 5;
                    continue;
                case 5:
                    source[position] = result;
                    source = deobfuscated;
                    position = 7;
                    deobfuscatedValue = "";
                    action = 6;
                    continue;
                case 6:
                    source[position] = result;
                    source = deobfuscated;
                    position = 8;
                    deobfuscatedValue = "";
                    action = 7;
                    continue;
                case 7:
                    source[position] = result;
                    source = deobfuscated;
                    position = 9;
                    deobfuscatedValue = "";
                    action = 8;
                    continue;
                case 8:
                    source[position] = result;
                    source = deobfuscated;
                    position = 10;
                    deobfuscatedValue = "";
                    action = 9;
                    continue;
                case 9:
                    source[position] = result;
                    source = deobfuscated;
                    position = 11;
                    deobfuscatedValue = "";
                    action = 10;
                    continue;
                case 10:
                    source[position] = result;
                    source = deobfuscated;
                    position = 12;
                    deobfuscatedValue = "";
                    action = 11;
                    continue;
                case 11:
                    source[position] = result;
                    source = deobfuscated;
                    position = 13;
                    deobfuscatedValue = "";
                    action = 12;
                    continue;
                case 12:
                    source[position] = result;
                    source = deobfuscated;
                    position = 14;
                    deobfuscatedValue = "";
                    action = 13;
                    continue;
                case 13:
                    source[position] = result;
                    messages = deobfuscated;
                    break;
                default:
                    source[position] = result;
                    source = deobfuscated;
                    position = 1;
                    deobfuscatedValue = "";
                    action = 0;
                    continue;
            }
            break;
        }
    }
}
