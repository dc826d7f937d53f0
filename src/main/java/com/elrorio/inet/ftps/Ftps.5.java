package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.CRCComputer;
import com.elrorio.inet.ftp.FtpEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.util.Checks;
import com.elrorio.util.FileUtil;
import com.elrorio.util.filter.PatternResolver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

/**
 * An implementation of the Ftps protocol.
 */
public class Ftps implements AutoCloseable
{
    // *************************************************************************
    // Constants
    // *************************************************************************

    private static final String charsetName;

    private static final PatternResolver DEFAULT_PROVIDER;

    /** The string used to abstract the parent dir. */
    public static final String UP_DIR;
    /**
     * 1080 is the usual SOCKS proxy port.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
   

    /**
     * 8 * 1024 is 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    // *************************************************************************
    // Variables
    // *************************************************************************

    private String clientCertificatePath = null;
    private String username = null, password = null;

    private FtpsClient client = null;
    private LinkedList listeners = new LinkedList();


    private FtpsCertificateVerifier certificateVerifier = null;

    /**
     * Holds the last value accepted by setRepresentation: 0, 1 or 2.
     */
    private int modeState;

    private String currentDir;
    private InflaterInputStream compressInput = null;
    /**
     * Upload items created by the most recent threaded upload, in the order their threads are
     * started.
     */
    private Vector pendingItems = new Vector();
    private HashMap<String, FtpsUploadItem> uploadItems = new HashMap<>();

  

    /**
     * This flag is static and shared by every Ftps instance; any non-zero value makes the loops in
     * this class stop early.
     */
    public static int abortFlag;

    private static final String[] messages;


    // *************************************************************************
    // Recursive methods
    // *************************************************************************

    /**
     * Upload items using threads.
     * 
     * @param remoteDir The remote dir to upload the file to.
     * @param localDir The local dir.
     * @param numOfThreads The number of upload threads to use.
     * @throws FtpException An Ftp error has occurred.
     * @throws IOException An IO error has occurred.
     */
    private void uploadInThreads(String remoteDir, boolean checksum, String remoteBaseDir, Vector files, File localDir, int numOfThreads) throws FtpException, IOException
    {
        int i = 0, k = 0, j = 0;
        // Both collections are reset so that abort calls only reach items from this upload.
        pendingItems.clear();
        uploadItems.clear();
        int size = files.size();
        int numFTPClients = numOfThreads;

        Vector clientVector = new Vector();

        // One list of files per upload thread
        for(i = 0; i < numFTPClients; i++)
        {
            clientVector.add(new Vector());
            if(abortFlag != 0)
                break;
        }

        // Spread the files over the lists in turn
        int k2 = 0, l2 = 0, i2 = 0;
        // Files are dealt round-robin over the per-thread lists. For example, 5 files over 2
        // threads give list 0 files 0, 2 and 4, and list 1 files 1 and 3.
        for(k2 = 0, l2 = clientVector.size(); k2 < size; k2++, i2++)
        {
            if(abortFlag != 0)
                break;

            if(i2 >= l2)
            {
                i2 = 0;
            }

            Vector items = (Vector) clientVector.get(i2);
            items.add(files.get(k2));
            clientVector.setElementAt(items, i2);
        }


        for(i = 0, l2 = clientVector.size(); i < l2; i++)
        {
            Vector items = (Vector) clientVector.get(i);
            int sizeOfItems = items.size();

            // Lists left empty (fewer files than threads) get no item and no thread.
            if(sizeOfItems != 0)
            {
                FtpsUploadItem item = new FtpsUploadItem(this, remoteBaseDir, items, 
                                                         remoteDir, localDir, checksum);
                pendingItems.add(item);
                for(j = 0; j < items.size(); j++)
                {
                    // Each file name maps to the item that owns it, so abortUploadThread can find
                    // the single thread carrying a given file.
                    uploadItems.put(items.get(j).toString(), item);
                    if(abortFlag != 0)
                        break;
                }
            }
            if(abortFlag != 0)
                break;
        }

        //  Start all of the threads
        for(i = 0; i < pendingItems.size(); i++)
        {
            FtpsUploadItem uploadItem;

            uploadItem = (FtpsUploadItem) pendingItems.get(i);
            uploadItem.start();
            if(abortFlag != 0)
                break;
        }

        // Wait for threads to finish
        boolean error = false;
        String errorMessage = null;
        for(k = 0; k < pendingItems.size(); k++)
        {
            FtpsUploadItem uploadItem = null;

            uploadItem = (FtpsUploadItem) pendingItems.get(k);
            boolean itemError = uploadItem.error();
            if(abortFlag != 0)
                break;

            if(itemError)
            {
                error = true;
                // Only the message of the last failed item seen is kept and thrown after all items
                // have been waited on.
                errorMessage = uploadItem.getErrorMessage();
            }

            // Stop waiting once the transfer has been interrupted.
            boolean interrupted = interrupted();
            if(interrupted == true)
            {
                abortUploadThreads();
                break;
            }

            if(uploadItem.getConnected() == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch(Exception e)
                {
                }

                // Stepping k back makes the next pass poll the same item again, so this loop waits
                // for each item in turn until getConnected() is false, checking about every 100
                // ms.
                k--;
            }
            if(abortFlag != 0)
                break;
        }

        if(error == true)
        {
            throw new FtpException(errorMessage);
        }
    }

    /**
     * The file must be a name queued by the most recent threaded upload, because uploadItems is
     * rebuilt on every call to uploadInThreads.
     */
    public void abortUploadThread(String file)
    {
        FtpsUploadItem item = (FtpsUploadItem) uploadItems.get(file);
        item.interruptTransfer();
    }

    public void abortUploadThreads()
    {
        int i;

        for(i = 0; i < pendingItems.size(); i++)
        {
            FtpsUploadItem uploadItem = null;

            uploadItem = (FtpsUploadItem) pendingItems.get(i);

            uploadItem.cancelTransfer();
            if(abortFlag != 0)
                break;
        }
    }

    /**
     * Gets the number of files in an ftp directory on the server tree.
     * 
     * @param remoteName The name of the directory to get the files from.
     * @return The number of files located in the directory.
     */
    public synchronized int getRecursiveDirectoryFileCount(String remoteName)
    {
        int ct = 0;

        // On an FtpException the count stays 0 and the original directory is not restored.
        try
        {
            String originaldir = getDir();
            setDir(remoteName);
            Vector pendingFiles = getRemoteFileList("");
            ct = pendingFiles.size();
            setDir(originaldir);
        }
        catch(FtpException ex)
        {
        }

        return ct;
    }

    /**
     * Gets the total number of bytes from the files in a directory on the server
     * tree.
     * 
     * @param remoteName The remote directory.
     * @return The total size of the files in bytes.
     */
    public synchronized long getRecursiveDirectorySize(String remoteName)
    {
        long size = 0;

        // On an FtpException the bytes summed so far are returned and the original directory is
        // not restored.
        try
        {
            String originaldir = getDir();
            setDir(remoteName);
            Vector pendingFiles = getRemoteFileList("");

            for(int ctr = 0; ctr < pendingFiles.size(); ctr++)
            {
                // Each file's size comes from a separate server query, so a large tree costs one
                // round trip per file.
                size += getFilesize(pendingFiles.elementAt(ctr).toString());

                if(abortFlag != 0)
                    break;
            }

            setDir(originaldir);

        }
        catch(FtpException ex)
        {
        }

        return (size);
    }

    /**
     * Uploads a directory to the Ftps Server.
     * 
     * @param localDir The local directory to upload to the server.
     * @param numRetries The number of time the system should retry to upload a
     *            file before failing.
     * @param timeDelay The time delay in seconds between retry attempts.
     * @param checksum True to use checksums to validate the uploaded file.
     * @param remoteName The name of the file/folder to upload.
     * @throws FtpException An Ftp error has occurred that prevented the upload to be
     *             completed.
     */
    public synchronized void uploadDir(File localDir, int numRetries, int timeDelay, boolean checksum, String remoteName) throws FtpException
    {
        // Recurse the local dir and create the remote directory structure. Then
        // queue up
        // the files for transfer.
        Checks.checkNotNull(localDir);
        Checks.checkArgument(localDir.isDirectory(), messages[19] + localDir);
        Checks.checkArgument(localDir.exists(), messages[19] + localDir);

        String originalRemoteDir = currentDir;
        boolean uploaded = false;

        // Create the remote directory
        try
        {
            // A failure here is ignored, so an already existing remote directory does not stop the
            // upload.
            makeDir(localDir.getName());
        }
        catch(FtpException ex)
        {
        }

        setDir(localDir.getName());

        // Set the local directory
        File oldLocalDir = getLocalDir();
        setLocalDir(localDir);

        // Recurse the local dir building the directory tree and retrieve the
        // files
        Vector files = FileUtil.listFilePaths(localDir);
        Vector emptyDirs = FileUtil.listEmptyDirectories(localDir);
        // Empty local directories are created up front, because the file list alone would not
        // produce them remotely.
        makeDirs(emptyDirs, localDir, currentDir);

        // Transfer the files until we are complete or run out of retry attempts
        String remoteBase = currentDir;
        // There are numRetries + 1 attempts in all. After each failure except the last, the code
        // waits and then reconnects before trying again.
        for(int attempt = 0; attempt <= numRetries; attempt++)
        {
            boolean interrupted = interrupted();
            if(interrupted == true)
            {
                return;
            }

            try
            {
                uploadFileList(remoteBase, checksum, remoteName, files, localDir);
                uploaded = true;
            }
            catch(Exception ex)
            {
                if(attempt >= numRetries)
                {
                    throw new FtpException(ex.getMessage());
                }

                try
                {
                    // The delay is given in seconds; for example, timeDelay 5 sleeps 5000 ms.
                    Thread.sleep(timeDelay * 1000);
                }
                catch(InterruptedException iex)
                {
                }

                disconnect();
                connect();
            }

            // The remote and local directories are restored only on success. On an interrupt the
            // method returns with both still set to the uploaded folder.
            if(uploaded)
            {
                // done, restore the remote and local folders
                setDir(originalRemoteDir);
                setLocalDir(oldLocalDir);
                return;
            }
            if(abortFlag != 0)
                break;
        }
    }

    /**
     * Uploads a list of files meant for transfer to an ftp server.
     * 
     * @param remoteBase The remote ftp prefix/dir.
     * @param checksum True to enable checksums.
     * @param remoteName The name of the file to transfer to the remote server.
     * @param files The list of files to transfer to the server.
     * @throws FtpException An error occurred while attempting to perform the
     *             file transfer.
     * @throws IOException An I/O error occurred.
     */
    private void uploadFileList(String remoteBase, boolean checksum, String remoteName, Vector files, File localDir) throws FtpException, IOException
    {
        // Upload the files (which includes any subdirectories) to the server
        while(files.size() > 0)
        {
            if(interrupted())
            {
                break;
            }
            // which file to upload?
            String curName = (String) files.elementAt(0);
            File curFile = new File(curName);

            // where is it relative to the local dir?
            String relativePath = FileUtil.relativePath(localDir, curFile);
            String dirToOpen = joinPath(remoteBase, relativePath);

            // switch dir if we have to
            try
            {
                // A null or empty relative path means the file belongs in the directory already
                // current, so no change is made.
                if(relativePath != null && !relativePath.equals(""))
                {
                    setDir(dirToOpen);
                }
            }
            catch(Exception e)
            {
                // Oops, directory doesn't exist, make it.
                setDir(remoteBase);
                makeRemoteDirs(relativePath);
            }

            // If this name is a file, upload it
            if(curFile.isFile())
            {
                upload(remoteName, curFile);

                // If checksum is specified and supported by the server,
                // then check the files checksum. If they match, then delete
                // it from
                // the transfer list. If they do not match, then we have not
                // removed
                // it from the list and it will be retransmitted.
                long filesize = curFile.length();
                // Zero-length files are never checksum-verified; they are dropped from the list as
                // soon as they are uploaded.
                if(filesize > 0)
                {
                    if(checksum && isFeatureSupported(messages[4]))
                    {
                        String remoteDirPath = currentDir;
                        if(remoteDirPath.endsWith("/") || remoteDirPath.endsWith("\\"))
                        {
                            ;
                        }
                        else
                        {
                            remoteDirPath = remoteDirPath + "/";
                        }
                        String remoteFile = remoteDirPath + curFile.getName();
                        boolean isEqual = checksum(curFile, remoteFile);
                        if(isEqual)
                        {
                            files.remove(curName);
                        }
                        else
                        {
                            // Throwing leaves the mismatched file in the list, so the retry loop
                            // in uploadDir uploads it again.
                            throw new FtpException(messages[3]);
                            // Do not delete from the file list
                            // Our verification was not successful.
                        }
                    }
                    else
                    {
                        files.remove(curName);
                    }
                }
                else
                {
                    files.remove(curName);
                }

            }
            // Otherwise, remove the directory from the list
            else
            {
                files.remove(curName);
            }
            if(abortFlag != 0)
                break;
        }
    }

    /**
     * Joins two path parts with a single slash.
     */
    private String joinPath(String path1, String path2)
    {
        // Only a trailing "/" on the first part is considered. For example, "/r/" and "/r" both
        // join with "x" to give "/r/x".
        if(path1.endsWith("/"))
        {
            return path1 + path2;
        }
        return path1 + "/" + path2;
    }

    /**
     * Returns <I>true</I> if <I>path1</I> is equal to <I>path2</I>, taking
     * into account the presence or absence of a trailing slash on one of
     * them.
     * 
     * @return <I>true</I> if <I>path1</I> is equal to <I>path2</I>, ignoring
     *         a trailing slash on one of them.
     */
    private boolean isSameOrParentPath(String path1, String path2)
    {
        String norm1 = null;
        String norm2 = null;
        boolean isParent = false;

        isParent = path1.equals(path2);
        if(isParent)
        {
            return true;
        }

        isParent = path1.endsWith("/");
        if(isParent)
        {
            isParent = path2.endsWith("/");
            if(!isParent)
            {
                // A single trailing slash is stripped before comparing. For example, "/a/" and
                // "/a" match, whichever argument carries the slash.
                norm1 = path1.substring(0, path1.lastIndexOf("/"));
                isParent = norm1.equals(path2);
                if(isParent)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        isParent = path2.endsWith("/");
        if(isParent)
        {
            isParent = path1.endsWith("/");
            // Both paths end in "/" but were not equal in the first check, so they differ.
            if(isParent)
            {
                // already handled
                return false;
            }
            else
            {
                norm2 = path2.substring(0, path2.lastIndexOf("/"));
                isParent = norm2.equals(path1);
                if(isParent)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Uploads the specified file and changes the name so that the file is
     * unique.
     * 
     * @param localName The file to upload.
     * @return Return the remote file name.
     * @throws FtpException The file upload was not performed.
     */
    public synchronized String uploadUnique(String localName) throws FtpException
    {
        return uploadUnique(new File(localName));
    }

    /**
     * Uploads the specified file and optionally changes the name so that the file
     * is unique.
     * 
     * @param localName The file to upload.
     * @param changename Indicates to change the filename if set to <B>true</B> and
     *            uses the original name otherwise.
     * @return Return the remote file name.
     * @throws FtpException The file upload was not performed.
     */
    public synchronized String uploadUnique(String localName, boolean changename) throws FtpException
    {
        return uploadUnique(new File(localName), changename);
    }

    /**
     * Uploads the specified file and changes the name so that the file is unique.
     * 
     * @param local The file to upload.
     * @throws FtpException The file upload was not performed.
     */
    public synchronized String uploadUnique(File local) throws FtpException
    {
        return uploadUnique(local, true);
    }

    /**
     * Uploads the specified file and optionally changes the name so that the file
     * is unique.
     * 
     * @param local The file to upload.
     * @param changename Indicates to change the filename if set to <B>true</B> and
     *            uses the original name otherwise.
     * @throws FtpException The file upload was not performed.
     */
    public synchronized String uploadUnique(File local, boolean changename) throws FtpException
    {
        InputStream in = openFileInput(local);
        String name;

        // With changename false the remote name passed on is null. Otherwise it is the local file
        // name.
        if(changename)
        {
            name = local.getName();
        }
        else
        {
            name = null;
        }

        return uploadUnique(in, name);
    }

    /**
     * Uploads the specified file and changes the name to guarantee the file is
     * unique.
     * 
     * @param in The stream holding the data to upload.
     * @param remoteName The name to use when storing the file on the remote
     *            server.
     * @throws FtpException The file was not uploaded.
     */
    public synchronized String uploadUnique(InputStream in, String remoteName) throws FtpException
    {
        // Stores the stream with the final flag set to true; the 0, 0 arguments are passed as they
        // are.
        return storeFromStream(in, remoteName, false, 0, 0, true);
    }

    protected void fireEvent(FtpEvent event)
    {
        for(FtpListener listener : (LinkedList<FtpListener>) listeners)
        {
            // Listeners are notified in the order they were added, and notification stops once
            // abortFlag is set.
            event.accept(listener);
            if(abortFlag != 0)
                break;
        }
    }

    private synchronized boolean hasListeners()
    {
        return listeners.size() > 0;
    }

    private static boolean isDotDirectory(File directory)
    {
        return isDotOrUpDir(directory.getName());
    }

    private static boolean isDotDirectoryEntry(FtpFile directoryEntry)
    {
        return isDotOrUpDir(directoryEntry.getFilename());
    }

    private static boolean isDotOrUpDir(String dirName)
    {
        return dirName.equals(".") || dirName.equals(UP_DIR);
    }

    private static String getBaseName(String fullPath)
    {
        String path = fullPath.trim();

        if(path.startsWith("\""))
        {
            // A quoted path is cut at its last quote. For example, "\"/a/b/\"" becomes /a/b/, then
            // /a/b, and finally b.
            path = path.substring(1, path.lastIndexOf("\""));
        }

        // A bare root separator is returned unchanged rather than reduced to an empty name.
        if(path.equals("/"))
            return path;
        else if(path.equals("\\"))
            return path;
        else if(path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        else if(path.endsWith("\\"))
            path = path.substring(0, path.length() - 1);
        // Forward slashes take precedence; backslashes are only used as separators when no "/" is
        // present.
        if(path.indexOf("/") != -1)
            return path.substring(path.lastIndexOf("/") + 1);
        else if(path.indexOf("\\") != -1)
            return path.substring(path.lastIndexOf("\\") + 1);
        else
            return path;
    }

    private static InputStream openFileInput(File file) throws FtpException
    {
        try
        {
            return Files.newInputStream(file.toPath());
        }
        catch(Exception ex)
        {
            // Any open failure, for example a missing file, is reported as an FtpException.
            throw new FtpException(ex);
        }
    }

    private static OutputStream openFileOutput(File file) throws FtpException
    {
        try
        {
            return new FileOutputStream(file);
        }
        catch(Exception ex)
        {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Checks whether a directory is empty.
     * 
     * @param dir The directory to check.
     * @return True if the directory is empty, false otherwise.
     * @throws FtpException An exception occurred while performing the operation.
     */
    private boolean isDirectoryEmpty(FtpFile dir) throws FtpException
    {
        boolean empty = true;

        String oldDir = currentDir;
        // This temporarily changes the remote directory; the previous one is restored before
        // returning.
        setDir(dir.getFilename());

        Enumeration listing = getDirListing();
        while(listing.hasMoreElements())
        {
            FtpFile item = (FtpFile) listing.nextElement();
            // The "." and parent entries do not count as contents.
            boolean skip = isDotDirectoryEntry(item);
            if(abortFlag != 0)
                break;

            if(!skip)
            {
                empty = false;
                break;
            }
            if(abortFlag != 0)
                break;
        }
        setDir(oldDir);

        return empty;
    }

    private String computeChecksum(InputStream input) throws FtpException
    {
        try
        {
            CRCComputer checker = new CRCComputer();
            // The byte count passed to the CRC is what available() reports at this point, so the
            // stream should be positioned at its start.
            int numBytes = input.available();
            long crc = checker.compute(input, numBytes);

            return Long.toHexString(crc);
        }
        catch(Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Returns the checksum for the specified local file.
     * 
     * @param localFile The local file for which to get the checksum.
     * @return The checksum for the file.
     * @throws FtpException An error occurred while getting the checksum.
     */
    public String getLocalChecksum(File localFile) throws FtpException
    {
        try
        {
            // The stream is closed when the checksum is done, whether or not it succeeds.
            try (InputStream input = Files.newInputStream(localFile.toPath()))
            {
                return computeChecksum(input);
            }
        }
        catch(IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Returns a vector with the complete names of the empty directories below
     * the current remote directory. Non-empty subdirectories are recursed.
     *
     * @param base The path prefix for the returned names.
     * @return A vector containing the empty directory names.
     * @throws FtpException An exception occurred while listing files.
     */
    private Vector listFilesRecursive(String base) throws FtpException
    {
        Vector results = new Vector();
        Enumeration listing = getDirListing();
        boolean hasMore = listing.hasMoreElements();

        if(!(base.endsWith("/") || (base.endsWith("\\"))))
        {
            base += "/";
        }
        while(hasMore)
        {
            FtpFile currentFile = (FtpFile) listing.nextElement();

            if(currentFile.isDirectory())
            {
                boolean shouldSkip = isDotDirectoryEntry(currentFile);
                if(abortFlag != 0)
                    break;
                if(!shouldSkip)
                {
                    // An empty directory is recorded as a path; a non-empty one is entered and its
                    // own empty directories are collected.
                    shouldSkip = isDirectoryEmpty(currentFile);
                    if(abortFlag != 0)
                        break;
                    if(shouldSkip)
                    {
                        results.add(base + currentFile.getFilename());
                    }
                    else
                    {
                        String oldDir = currentDir;
                        setDir(currentFile.getFilename());
                        results.addAll(listFilesRecursive(base + currentFile.getFilename()));
                        setDir(oldDir);
                    }
                }
            }

            if(abortFlag != 0)
                break;
            hasMore = listing.hasMoreElements();
        }
        return results;
    }

    /**
     * Gets the CRC checksum for the specified remote file.
     * 
     * @param remoteFile The remote file to get the checksum for.
     * @return The checksum generated by the remote server for the file.
     * @throws FtpException An error occurred while getting the remote file's
     *             checksum.
     */
    public String getRemoteFileChecksum(String remoteFile) throws FtpException
    {
        if(!isFeatureSupported(messages[4]))
        {
            throw new FtpException(messages[10]);
        }
        else
        {
            String command = messages[11] + remoteFile;
            String reply = "";
            try
            {
                reply = issueCommandCheck(command);
            }
            catch(FtpException e)
            {
                int firstSpace = command.indexOf(" ");

                String shortName = command.substring((firstSpace + 1), command.length());

                // Without a space in the name, quoting would not change anything, so the original
                // failure is rethrown.
                if(shortName.indexOf(" ") == -1)
                {
                    throw e;
                }

                // The retry wraps everything after the command's first space in double quotes, so
                // names that contain spaces reach the server as one argument.
                command = command.substring(0, (firstSpace + 1)) + "\"" + command.substring((firstSpace + 1), command.length()) + "\"";

                reply = issueCommandCheck(command);
            }

            StringTokenizer replyParts = new StringTokenizer(reply);

            // The reply must hold at least two whitespace-separated tokens; the second one is
            // returned as the checksum.
            replyParts.nextToken(); // get rid of the numeric value
            return replyParts.nextToken();
        }
    }

    /**
     * Returns a vector of absolute filenames in this directory and, by
     * recursing them, in its subdirectories.
     * 
     * @throws FtpException An error occurred while listing the vector of files in
     *             the directory.
     * @return The list of files contained within the remote directory.
     */
    public synchronized Vector getRemoteFileList(String filter) throws FtpException
    {
        Enumeration listing = getDirListing();
        Vector results = new Vector();
        boolean hasMore = listing.hasMoreElements();
        String base = currentDir;
       
        if(!(base.endsWith("/") || (base.endsWith("\\"))))
        {
            base += "/";
        }

        while(hasMore)
        {
            FtpFile currentFile = (FtpFile) listing.nextElement();
            boolean isDir = currentFile.isDirectory();

            if(isDir)
            {
                // The "." and parent entries are skipped, since entering them would recurse
                // without end.
                boolean skip = isDotDirectoryEntry(currentFile);
                if(abortFlag != 0)
                    break;
                if(!skip)
                {
                    String oldDir = currentDir;
                    // The method enters each subdirectory and restores the previous one
                    // afterwards, so currentDir is the same on return as on entry.
                    setDir(currentFile.getFilename());
                    results.addAll(getRemoteFileList(base));
                    setDir(oldDir);
                }
            }
            else
            {
                // Only files are returned, each prefixed with the current directory plus "/".
                // Directories contribute only their contents.
                results.add(base + currentFile.getFilename());
            }

            if(abortFlag != 0)
                break;
            hasMore = listing.hasMoreElements();
        }

        return results;
    }

    private InputStream openDataInput(Socket dataSocket) throws IOException
    {
        // For a secure data session, reads go through an inflater. The stream is also kept in
        // compressInput.
        if(!isSecureDataSession())
        {
            return dataSocket.getInputStream();
        }
        else
        {
            compressInput = new InflaterInputStream(dataSocket.getInputStream());
            return compressInput;
        }
    }

    private synchronized void setRepresentation(int type) throws FtpException
    {
        // Mode 0 sends no TYPE command. Modes 1 and 2 send the FTP representation types A (ASCII)
        // and I (image). Any other value throws and leaves modeState unchanged.
        switch(type)
        {
        case 0:
            // no representation type is sent for this mode
            modeState = type;
            break;

        case 1:
            client.representationType("A");
            modeState = type;
            break;

        case 2:
            client.representationType("I");
            modeState = type;
            break;

        default:
            throw new FtpException(messages[21] + type);
        }
    }

    private boolean verifyChecksum(InputStream local, String remote) throws FtpException
    {
        try
        {
            String localChecksum = computeChecksum(local);
            String remoteChecksum = getRemoteFileChecksum(remote);
            // Checksums are hex strings, so case is ignored when comparing local and server
            // values.
            boolean isEqual = localChecksum.equalsIgnoreCase(remoteChecksum);
            return isEqual;
        }
        catch(Exception ex)
        {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

}
