package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpCreateDirEvent;
import com.elrorio.inet.ftp.FtpDeleteDirEvent;
import com.elrorio.inet.ftp.FtpDeleteFileEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.log.SwitchableLogger;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.FileUtil;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import javax.net.ssl.SSLContext;

/**
 * An FTPS client.
 */
public class Ftps implements AutoCloseable {

    public final static String UP_DIR;
    private static final int BUFFER_SIZE = 8192;
    private static final PatternResolver DEFAULT_PROVIDER;
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String charsetName;

    private ContextFactory contextFactory = new ContextFactory();
    private String username = null;
    private String portAddress = null;

    private ConnectionStrategy connectionStrategy = AUTH_TLS;

    private File localDir = null;

    private FtpsClient client = null;
    private LinkedList listeners = new LinkedList();
    private FtpsCertificateVerifier certificateVerifier = null;
    private SwitchableLogger logger = SwitchableLogger.create(Level.OFF);

    private SSLContext sslContext = null;

    // Remote host
    private String host = null;
    private String password2 = null;
    private String account = null;
    private String currentDir;
    private String username2 = null;
    private String[] enabledCiphers;
    private volatile boolean aborted = false;
    private int port = 21;
    private int timeout = 30000;
    private boolean tcpNoDelay = true;
    private boolean autoSetup = false;
    private boolean connecting = false;

    // Proxy
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyHost = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyDomain = charsetName;

    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private Vector features = null;
    private boolean featuresCommandSuccessful = false;
    private File localFile = null;
    Vector downloadItems = new Vector();
    private HashMap<String, FtpsDownloadItem> downloadItems2 = new HashMap<>();

    public static int abortFlag = 0;

    private static final String[] messages;

    /**
     * Checks the given data against the remote file.
     *
     * @param data     local data
     * @param checksum remote file path
     * @return true if the checksums match
     * @throws FtpException on error
     */
    public synchronized boolean checksum(byte[] data, String checksum) throws FtpException {
        // data is compared against the remote file named by the second argument; the byte array is
        // wrapped in memory, so nothing is written to disk.
        return verifyChecksum(new ByteArrayInputStream(data), checksum);
    }

    /**
     * Clears the command channel.
     *
     * @throws FtpException on error.
     */
    public void clearCommandChannel() throws FtpException {
        checkClientClosed();
        client.clear();
    }

    /**
     * Opens an FTPS connection to the host and logs in.
     *
     * @return the same Ftps instance
     * @throws FtpException if the connection fails
     * @see #connect(boolean)
     */
    public synchronized Ftps connect() throws FtpException {
        return connect(true);
    }

    /**
     * Opens an FTPS connection to the host, logging in if requested.
     *
     * @param login whether to log in after connecting
     * @return the same Ftps instance.
     * @throws FtpException if the connection fails.
     */
    public synchronized Ftps connect(boolean login) throws FtpException {
        ConnectionParameters params;
        // An open session, or a nonzero abortFlag, is torn down first, so each connect replaces
        // the client rather than stacking a second one.
        if (abortFlag != 0 || isConnected()) {
            disconnect();
        }
        if (proxyHost == null) {
            params = new ConnectionParameters(host, port, timeout);
        } else {
            // Proxy settings are used only when proxyHost is set; otherwise proxyPort, proxyUser,
            // proxyPassword and proxyDomain are ignored.
            params = new ConnectionParameters(host, port, timeout, proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain);
        }
        params.setTcpNoDelay(tcpNoDelay);

        logger.fine(messages[39] + host + messages[40] + port);
        // An explicitly set SSLContext wins; otherwise the factory supplies one for every connect.
        SSLContext context = (abortFlag == 0 && sslContext != null) ? this.sslContext : contextFactory.getContext();
        client = connectionStrategy.createClient(this, params, context, enabledCiphers, logger);
        client.setSendBufferSize(sendBufferSize);
        client.setReceiveBufferSize(receiveBufferSize);

        // The port address is applied only when one was configured, leaving the client's own
        // choice otherwise.
        if (abortFlag == 0 && portAddress != null) {
            client.setPortAddress(portAddress);
        }

        // The connected event fires before login, so listeners see it even if login then throws.
        fireEvent(new FtpConnectedEvent(this, host));
        if (abortFlag == 0) {
            if (login) {
                login();
            }
            // Features are read after login, since the feature list is cached once per connection.
            initServerFeatures();

            // If reading the working directory fails, currentDir keeps whatever value it had
            // before this connect.
            try {
                currentDir = getDir();
            } catch (Exception ignored) {

            }
        }
        // With autoSetup, data protection is switched on right after connecting; this path returns
        // before connecting is reset.
        if (abortFlag == 0 && autoSetup) {
            enableDataProtection();
            return this;
        }
        connecting = false;
        return this;
    }


    /**
     * Caches the features reported by the server.
     */
    private void initServerFeatures() {
        // featuresCommandSuccessful becomes true only when the whole enumeration completes; an
        // FtpException sets it false, and the early return on abortFlag leaves it unchanged.
        try {
            features = new Vector();
            for (Enumeration it = getFeatures(); it.hasMoreElements(); ) {
                features.add(it.nextElement().toString());
                if (abortFlag != 0) {
                    return;
                }
            }
            featuresCommandSuccessful = true;
        } catch (FtpException e) {
            featuresCommandSuccessful = false;
        }
    }

    /**
     * Determines whether the server features were read successfully.
     *
     * @return true if the server features were read successfully.
     */
    public boolean getServerFeaturesCommandSuccessful() {
        return featuresCommandSuccessful;
    }

    /**
     * Deletes a remote directory, optionally with its contents.
     *
     * @param remoteDirPath path on the remote machine
     * @param recursive     whether to delete the contents too
     * @throws FtpException if the deletion fails
     * @see #deleteDir
     */
    public synchronized void deleteDir(String remoteDirPath, boolean recursive) throws FtpException {
        Checks.checkNotNull((Object) remoteDirPath);
        checkClientClosed();
        // While abortFlag is nonzero, nothing is removed, but the event below still fires.
        if (abortFlag == 0) {
            // The recursive branch returns before the event, so FtpDeleteDirEvent is fired here
            // only for a non-recursive delete.
            if (recursive) {
                deleteDirRecursive(remoteDirPath);
                return;
            }
            client.removeDirectory(remoteDirPath);
        }
        fireEvent(new FtpDeleteDirEvent(this, remoteDirPath, currentDir));
    }

    /**
     * Deletes a remote directory.
     * This is an equivalent to {@link #deleteDir}(<i>dir</i>, false).
     *
     * @param remoteDirPath path on the remote machine
     * @throws FtpException if the deletion fails
     * @see #deleteDir
     */
    public synchronized void deleteDir(String remoteDirPath) throws FtpException {
        deleteDir(remoteDirPath, false);
    }

    /**
     * Deletes a remote file.
     *
     * @param remoteFilePath path on the remote machine.
     * @throws FtpException if the deletion fails
     * @see #deleteDir
     */
    public synchronized void deleteFile(String remoteFilePath) throws FtpException {
        Checks.checkNotNull((Object) remoteFilePath);
        checkClientClosed();
        client.delete(remoteFilePath);
        fireEvent(new FtpDeleteFileEvent(this, remoteFilePath, currentDir));
    }

    /**
     * Disconnects from the server and closes the client.
     */
    public synchronized void disconnect() {
        // With abortFlag at zero, an absent or already closed client makes this a no-op, so
        // calling disconnect twice is harmless; otherwise QUIT is sent quietly before closing.
        if (abortFlag == 0) {
            if (client == null || client.isClosed()) {
                // already disconnected
                return;
            }
            quitQuietly();
        }
        client.close();
        // The event fires after the client is closed, so listeners cannot use the connection
        // anymore.
        fireEvent(new FtpDisconnectedEvent(this, host));
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * Downloads a remote file to the given stream.
     *
     * @param out            stream to write to
     * @param remoteFilePath remote file
     * @throws FtpException if the download fails
     * @see #download(String, String)
     */
    public synchronized void download(OutputStream out, String remoteFilePath) throws FtpException {
        retrieveToStream(out, remoteFilePath, 0L);
    }

    /**
     * Downloads <code>remoteFileName</code> and saves it as <code>localFilePath</code>
     * in the local directory, preserving the remote timestamp if enabled.
     *
     * @param localFilePath  name of the local file
     * @param remoteFileName name of the remote file
     * @return the local file
     * @throws FtpException if the download fails
     * @see #download(java.io.OutputStream, String)
     */
    public synchronized File download(String localFilePath, String remoteFileName) throws FtpException {
        File localFile = new File(getLocalDir(), localFilePath);
        OutputStream out = openFileOutput(localFile);

        try {
            // The target is recorded on the instance before the transfer starts.
            this.localFile = localFile;
            download(out, remoteFileName);
        } catch (FtpException e) {
            // remove an empty file left by a failed download
            if (abortFlag == 0 && localFile.length() == 0) {
                localFile.delete();
            }
            throw e;
        } finally {
            // Runs whether or not the download threw, so the timestamp lookup below also happens
            // after a failed transfer.
            IoHelper.closeQuietly(out);

            boolean preserveTimestamp = this.getPreserveDownloadTimestamp();
            if (abortFlag != 0) {
                logger.fine(messages[14] + localFile.getAbsolutePath() + messages[12]);
            } else if (preserveTimestamp) {
                // setLastModified reports success as a boolean; a false result is logged rather
                // than thrown.
                preserveTimestamp = localFile.setLastModified(getFileTimestamp(remoteFileName).getTime());
                if (preserveTimestamp) {
                    logger.fine(messages[14] + localFile.getAbsolutePath() +
                            messages[13] + new Date(localFile.lastModified()) + "]");
                } else {
                    logger.fine(messages[14] + localFile.getAbsolutePath() + messages[12]);
                }
            }
        }

        return localFile;
    }

    /**
     * Downloads <code>remoteFileName</code> to a local file of the same name.
     *
     * @param remoteFileName name of the remote file
     * @return the local file
     * @throws FtpException if the download fails
     * @see #download(String, String)
     */
    public synchronized File download(String remoteFileName) throws FtpException {
        return download(remoteFileName, remoteFileName);
    }

    /**
     * Downloads a directory from the server to the client.
     *
     * @param remoteDirPath name of the remote directory to be downloaded
     * @throws FtpException if download fails
     */
    public synchronized void downloadDir(String remoteDirPath) throws FtpException {
        Checks.checkNotNull((Object) remoteDirPath);
        checkClientClosed();
        // The caller's remote and local directories are saved and restored in the finally block,
        // so nested calls for subdirectories return to the parent's directories.
        String dir = currentDir;
        setDir(remoteDirPath);
        File localDirPath = getLocalDir();
        try {
            String baseName = getBaseName(remoteDirPath);
            // When the base name is UP_DIR, files land in the current local directory instead of a
            // new subdirectory.
            if (!baseName.equals(UP_DIR)) {
                setLocalDir(makeLocalDir(baseName));
            }
            for (Enumeration it = getDirListing(); it.hasMoreElements(); ) {
                boolean b = interrupted();
                if (abortFlag != 0 || b) {
                    break;
                }
                FtpFile f = (FtpFile) it.nextElement();
                boolean isDir = f.isDirectory();
                if (abortFlag == 0) {
                    if (isDir) {
                        // A directory counts as skippable only if isDotDirectoryEntry says so;
                        // other directories fall through to the recursive call below.
                        isDir = isDotDirectoryEntry(f);
                    }
                }
                if (abortFlag == 0) {
                    if (isDir) {
                        continue;
                    }
                }
                // Every listed name, file or directory, must resolve strictly below the local
                // directory before anything is written.
                checkLocalPath(f.getFilename());
                if (f.isDirectory()) {
                    downloadDir(f.getFilename());
                    if (abortFlag != 0) {
                        break;
                    }
                } else {
                    download(f.getFilename());
                }
            }
        } finally {
            setDir(dir);
            setLocalDir(localDirPath);
        }
    }

    /**
     * Downloads a directory from the server to the client.
     *
     * @param dir        directory path to download
     * @param maxRetries number of maximum retries
     * @param checksum   whether to verify downloaded files by checksum
     */
    public synchronized void downloadDir(String dir, int maxRetries, boolean checksum) throws FtpException {
        downloadDir(dir, maxRetries, 0, checksum);
    }

    /**
     * Downloads a directory from the server to the client.
     *
     * @param remoteDirPath     directory path to download
     * @param maxRetries        number of maximum retries
     * @param retryDelaySeconds retry delay
     * @param checksum          whether to verify downloaded files by checksum
     */
    public synchronized void downloadDir(String remoteDirPath, int maxRetries, int retryDelaySeconds, boolean checksum) throws FtpException {
        Checks.checkNotNull((Object) remoteDirPath);
        checkClientClosed();
        String dir = currentDir;
        setDir(remoteDirPath);
        File localDirPath = getLocalDir();
        boolean success = false;
        String baseName = getBaseName(remoteDirPath);
        if (!baseName.equals(UP_DIR)) {
            setLocalDir(makeLocalDir(baseName));
        }
        // The list is fetched once and shared by all attempts; downloadQueue removes entries as
        // they finish, so a retry resumes at the first file not yet done.
        Vector remoteFiles = getRemoteFileList(remoteDirPath);
        makeLocalDirs(listFilesRecursive(remoteDirPath), new File(remoteDirPath));
        String remoteDir = currentDir;
        File localDir = getLocalDir();
        // retryCount runs from 0 to maxRetries inclusive: maxRetries 2 gives up to 3 attempts.
        for (int retryCount = 0; retryCount <= maxRetries; retryCount++) {
            boolean b = interrupted();
            if (abortFlag == 0) {
                if (b) {
                    return;
                }
                try {
                    downloadQueue(remoteDir, localDir, checksum, remoteFiles);
                    success = true;
                } catch (Exception e) {
                    // Only the last attempt's failure is rethrown, wrapped with its message.
                    if (retryCount >= maxRetries) {
                        throw new FtpException(e.getMessage());
                    }
                    try {
                        // Delay is retryDelaySeconds * 1000 ms, e.g. 5 gives 5000 ms; 0 retries at
                        // once.
                        Thread.sleep((retryDelaySeconds * 1000));
                    } catch (InterruptedException e1) {
                        // ignored, retry anyway
                    }
                    //Disconnect if not already and reconnect
                    disconnect();
                    connect();
                    //Error is encountered, retry
                }
            } else {
                success = b;
            }
            if (success) {
                setDir(dir);
                setLocalDir(localDirPath);
                if (abortFlag == 0) {
                    return;
                }
            }
            if (abortFlag != 0) {
                break;
            }
        }
    }

    /**
     * Ensures that the given name resolves to a path below the local directory.
     *
     * @param name name relative to the local directory
     * @throws FtpException if the name resolves outside the local directory
     */
    private void checkLocalPath(String name) throws FtpException {
        File base = getLocalDir();
        // A null local directory is treated as the process working directory.
        Path basePath = (base == null ? new File("") : base).getAbsoluteFile().toPath().normalize();
        Path target = new File(base, name).getAbsoluteFile().toPath().normalize();
        // The name must resolve strictly inside the base, e.g. base /data/dl: "a/b" passes, "."
        // equals the base and "../etc" resolves to /data/etc, both rejected.
        if (target.equals(basePath) || !target.startsWith(basePath)) {
            throw new FtpException("Invalid local path: " + name);
        }
    }

    private void downloadQueue(String remoteDir, File localDir, boolean checksum, Vector remoteFiles) throws IOException, FtpException {
        File remoteDirFile = new File(remoteDir);
        while (remoteFiles.size() > 0) {
            if (interrupted()) {
                return;
            }
            // Both directories are reset every iteration because the previous file may have moved
            // into a subdirectory.
            setDir(remoteDir);
            setLocalDir(localDir);
            String remoteFileStr = (String) remoteFiles.elementAt(0);
            File remoteFile = new File(remoteFileStr);
            // A non-empty relative path means the file sits in a subdirectory of remoteDir, e.g.
            // remoteDir "/pub" and file "/pub/x/f.txt" give "x".
            String remoteFileDir = FileUtil.relativePath(remoteDirFile, remoteFile);
            if (remoteFileDir != null && !remoteFileDir.equals("")) {
                checkLocalPath(remoteFileDir);
                setDir(remoteFileDir);
                setLocalDir(makeLocalDir(remoteFileDir));
            }
            checkLocalPath(remoteFile.getName());
            download(remoteFile.getName());
            File localFile = new File(getLocalDir() + "/" + remoteFile.getName());
            // Checksums are checked only for non-empty local files and only when the server lists
            // the feature.
            if (localFile.length() > 0) {
                if (checksum) {
                    boolean b = isFeatureSupported(messages[4]);
                    if (b) {
                        String remoteChecksumDir = currentDir;
                        // Ensure the remote dir ends with a path separator
                        if (!remoteChecksumDir.endsWith("/")) {
                            if (!remoteChecksumDir.endsWith("\\")) {
                                remoteChecksumDir += "/";
                            }
                        }
                        if (!checksum(localFile, remoteChecksumDir + remoteFile.getName())) {
                            throw new FtpException(messages[3]);
                        }
                    }
                }
            }
            // The head is removed only after its download (and checksum) succeeded, so a failed
            // file is retried first.
            remoteFiles.remove(0);
            if (abortFlag != 0) {
                break;
            }
        }
    }

    /**
     * Downloads a directory from the server to the client.
     *
     * @param dir         directory path to download
     * @param maxRetries  number of maximum retries
     * @param checksum    whether to verify downloaded files by checksum
     * @param noOfThreads number of download threads
     */
    public void downloadDir(String dir, int maxRetries, boolean checksum, int noOfThreads) throws FtpException {
        downloadDir(dir, maxRetries, 0, checksum, noOfThreads);
    }


    /**
     * Downloads a directory from the server to the client.
     *
     * @param remoteDirPath     directory path to download
     * @param maxRetries        number of maximum retries
     * @param retryDelaySeconds retry delay
     * @param checksum          whether to verify downloaded files by checksum
     * @param noOfThreads       number of download threads
     */
    public synchronized void downloadDir(String remoteDirPath, int maxRetries, int retryDelaySeconds, boolean checksum, int noOfThreads) throws FtpException {
        // 0 and 1 threads both use the sequential path; only negative counts are rejected.
        if (noOfThreads == 0) {
            downloadDir(remoteDirPath, maxRetries, retryDelaySeconds, checksum);
            return;
        }
        if (noOfThreads == 1) {
            downloadDir(remoteDirPath, maxRetries, retryDelaySeconds, checksum);
            return;
        }
        if (noOfThreads < 0) {
            throw new FtpException(messages[5] + noOfThreads + messages[9]);
        }

        String dir = getDir();
        setDir(remoteDirPath);
        File localDirPath = getLocalDir();
        boolean continueProcess = false;
        String baseName = getBaseName(remoteDirPath);
        if (!baseName.equals(UP_DIR)) {
            setLocalDir(makeLocalDir(baseName));
            String fullRemoteDirPath = baseName + File.separator + remoteDirPath;
            try {
                File fInfo = new File(fullRemoteDirPath);
                // The result of setLastModified is not checked; a failed timestamp lookup is only
                // logged.
                fInfo.setLastModified(getFileTimestamp(remoteDirPath).getTime());
                getDebugStream().println(messages[8] + fInfo.getAbsolutePath() + messages[7]);
            } catch (FtpException e) {
                getDebugStream().println(messages[8] + fullRemoteDirPath + messages[6]);
            }
        }

        Vector remoteFiles = getRemoteFileList(remoteDirPath);
        makeLocalDirs(listFilesRecursive(remoteDirPath), new File(remoteDirPath));
        String remoteDir = getDir();
        File localDir = getLocalDir();
        // Same retry rule as the sequential version: maxRetries + 1 attempts, reconnecting between
        // them.
        for (int retryCount = 0; retryCount <= maxRetries; retryCount++) {
            boolean b = interrupted();
            if (abortFlag == 0) {
                if (b) {
                    return;
                }
                try {
                    downloadThreaded(remoteDir, localDir, checksum, remoteFiles, noOfThreads);
                    continueProcess = true;
                } catch (Exception e) {
                    // Running download threads are cancelled before the next attempt.
                    abortDownloadThreads();
                    if (retryCount >= maxRetries) {
                        throw new FtpException(e.getMessage());
                    }
                    try {
                        Thread.sleep((retryDelaySeconds * 1000));
                    } catch (InterruptedException ie) {
                        // ignored, retry anyway
                    }
                    //Disconnect if not already and reconnect
                    disconnect();
                    connect();
                    //Error is encountered, retry
                }
            } else {
                continueProcess = b;
            }
            if (continueProcess) {
                setDir(dir);
                setLocalDir(localDirPath);
                if (abortFlag == 0) {
                    return;
                }
            }
            if (abortFlag != 0) {
                break;
            }
        }
    }

    /**
     * Downloads the given remote files by spreading them over several download threads.
     *
     * @param startingRemoteDir Remote starting dir
     * @param startingLocalDir  Local starting dir
     * @param checksum          if true uses checksum to compare downloaded files
     * @param remoteFiles       Remote files vector
     * @param noOfThreads       No of threads
     * @throws IOException  when IO operations fails
     * @throws FtpException on error.
     */
    private void downloadThreaded(String startingRemoteDir, File startingLocalDir, boolean checksum, Vector remoteFiles, final int noOfThreads) throws IOException, FtpException {
        downloadItems.clear();
        downloadItems2.clear();

        int threadDir = 0, threadRemoteFiles = 0, threadFiles = 0;
        int noOfThread = noOfThreads;
        int fileSize = remoteFiles.size();

        // Preparing collection of Vector objects
        Vector vectors = new Vector();
        for (int index = 0; index < noOfThread; index++) {
            vectors.add(new Vector());
            if (abortFlag != 0) {
                break;
            }
        }

        // Dividing remote files for multiple threads
        while (threadRemoteFiles < fileSize) {
            if (threadDir >= vectors.size()) {
                threadDir = 0;
            }
            Vector vector = (Vector) vectors.get(threadDir);
            vector.add(remoteFiles.get(threadRemoteFiles));
            vectors.setElementAt(vector, threadDir++);
            threadRemoteFiles++;
        }

        // Allocating each non-empty group to one download thread
        for (threadRemoteFiles = 0; threadRemoteFiles < vectors.size(); threadRemoteFiles++) {
            Vector vectorItem = (Vector) vectors.get(threadRemoteFiles);
            // With fewer files than threads, empty groups get no download item.
            if (vectorItem.size() == 0) {
                continue;
            }

            FtpsDownloadItem fdItem = new FtpsDownloadItem(this, vectorItem, checksum, startingRemoteDir, this.localDir);
            //Storing the download items for later use
            downloadItems.add(fdItem);

            for (threadFiles = 0; threadFiles < vectorItem.size(); threadFiles++) {
                // Each remote file string maps to its item so abortDownloadThread can find the
                // thread handling it.
                downloadItems2.put(vectorItem.get(threadFiles).toString(), fdItem);
                if (abortFlag != 0) {
                    break;
                }
            }
            if (abortFlag != 0) {
                break;
            }
        }

        // Starting threads
        for (int dItem = 0; dItem < downloadItems.size(); dItem++) {
            ((FtpsDownloadItem) downloadItems.get(dItem)).start();
            if (abortFlag != 0) {
                break;
            }
        }

        // Checking for error if any
        boolean error = false;
        String errorMessage = null;
        FtpsDownloadItem item;
        // Each item is waited on in turn.
        for (int dItem = 0; dItem < downloadItems.size(); dItem++) {
            item = (FtpsDownloadItem) downloadItems.get(dItem);
            if (item.error()) {
                // When several items fail, the message of the last failing one in list order is
                // kept.
                error = true;
                errorMessage = item.getErrorMessage();
            }
            //If interrupted, abort other download threads
            if (interrupted()) {
                abortDownloadThreads();
                break;
            }
            //If still connected, sleep, decrement counter and recheck
            if (item.getConnected()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                // Stepping back re-checks the same item every 100 ms until getConnected() is
                // false, so this loop ends only after every thread disconnects or an interrupt is
                // seen.
                dItem--;
            }
        }

        if (error) {
            throw new FtpException(errorMessage);
        }
    }

    /**
     * Abort all running downloads.
     *
     * @see #downloadDir(String, int, boolean, int)
     * @see #downloadDir(String, int, int, boolean, int)
     */
    public void abortDownloadThreads() {
        FtpsDownloadItem item;
        for (int dItem = 0; dItem < downloadItems.size(); dItem++) {
            item = (FtpsDownloadItem) downloadItems.get(dItem);
            item.cancelTransfer();
            if (abortFlag != 0) {
                break;
            }
        }
    }

    /**
     * Interrupts the download thread that handles the given file.
     *
     * @param fileURL the file handled by the thread
     */
    public void abortDownloadThread(String fileURL) {
        // fileURL must be one of the remote file strings distributed by downloadThreaded; other
        // keys yield no item.
        FtpsDownloadItem thd = downloadItems2.get(fileURL);
        thd.interruptTransfer();
    }

    /**
     * Marks ongoing directory downloads as interrupted.
     *
     * @see #interrupted()
     */
    public void interrupt() {
        // aborted is volatile and this method is not synchronized, so it can be called from
        // another thread while a synchronized download holds the monitor, and the loops see the
        // change.
        aborted = true;
    }

    /**
     * Determines whether {@link #interrupt()} was called.
     *
     * @return true if interrupted.
     * @see #interrupt()
     */
    public boolean interrupted() {
        return aborted;
    }

    /**
     * Sends an arbitrary command to the host and returns the response.
     *
     * @param command command string
     * @return the command response
     * @throws FtpException if the command fails
     */
    public synchronized String issueCommand(String command) throws FtpException {
        Checks.checkNotNull((Object) command);
        checkClientClosed();
        // The command event fires before the command is sent, so listeners see it even if sending
        // fails.
        fireEvent(new FtpCommandEvent(this, command));
        return issueCommandCheck(command);
    }

    /**
     * Sends a command to the host and returns the reply, without firing a command event.
     *
     * @param cmd the command
     * @return the command reply
     * @throws FtpException on error
     */
    public synchronized String issueCommandCheck(String cmd) throws FtpException {
        Checks.checkNotNull((Object) cmd);
        checkClientClosed();
        return client.sendRequest(cmd).toString();
    }

    /**
     * Logs in to the FTPS server and switches to binary mode.
     *
     * @throws FtpException on error
     */
    public void login() throws FtpException {
        // Parser detection and binary mode run only after authentication.
        connectionStrategy.authenticate(client, username2, password2, account);
        detectParser();
        setBinary();
    }

    /**
     * Creates a remote directory.
     *
     * @param remoteDirPath directory to create
     * @throws FtpException if the command fails
     */
    public synchronized void makeDir(String remoteDirPath) throws FtpException {
        Checks.checkNotNull((Object) remoteDirPath);
        checkClientClosed();
        client.makeDirectory(remoteDirPath);
        fireEvent(new FtpCreateDirEvent(this, remoteDirPath, currentDir));
    }

    /**
     * Creates a remote directory structure recursively.
     *
     * @param remotePath Remote dir path
     * @throws FtpException if operation fails
     */
    public synchronized void makeDirRecursive(String remotePath) throws FtpException {
        String currDir = currentDir;
        if (abortFlag == 0) {
            // A path starting with currentDir is made relative, e.g. currentDir "/home/u" and
            // "/home/u/a/b" give "/a/b", tokens "a" then "b".
            if (remotePath.indexOf(currDir) == 0) {
                remotePath = remotePath.substring(currDir.length());
            }
        } else {
            remotePath = remotePath.substring(currDir.length());
        }
        StringTokenizer dirTokens = new StringTokenizer(remotePath, "/");
        //Attempt to CWD into remote dir otherwise create it
        while (dirTokens.hasMoreElements()) {
            String targetDir = (String) dirTokens.nextElement();
            try {
                // Each token is entered relative to the previous one; a failed CWD triggers
                // creation and a second CWD.
                setDir(targetDir);
            } catch (FtpException e) {
                makeDir(targetDir);
                setDir(targetDir);
            }
            if (abortFlag != 0) {
                break;
            }
        }
        // The starting directory is restored after the walk.
        setDir(currDir);
    }

    /**
     * Creates a directory named <code>localDirPath</code> under the local directory
     * if it does not exist yet.
     *
     * @param localDirPath name (not full path) of the local directory
     * @return the directory <code>java.io.File</code> object
     */
    public synchronized File makeLocalDir(String localDirPath) {
        Checks.checkNotNull((Object) localDirPath);
        File newDir = new File(getLocalDir(), localDirPath);
        // The mkdirs result is not checked, so the returned File may not exist; it always resolves
        // against the local directory.
        if (abortFlag == 0 && !newDir.exists()) {
            newDir.mkdirs();
        }
        return newDir;
    }

}
