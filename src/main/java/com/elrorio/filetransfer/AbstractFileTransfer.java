/*
 * Holds the connection, proxy, transfer and local-directory settings shared by file transfer
 * clients, and turns most convenience operations into calls on a few core overloads such as
 * getDirListing(pattern), resumeDownload, resumeUpload, upload(File, String, boolean) and the
 * five-argument uploadDir. Local names are resolved against currentLocalDirectory, which is always
 * stored normalized and absolute. The multi-file loops check the volatile interrupted flag before
 * each item, so interrupt() stops them between files, and reset() must be called before another
 * batch can run. Listeners are kept in a copy-on-write set, so raiseEvent can iterate while
 * listeners are added or removed. The static initializer builds the listing template and the
 * messages through decode.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Checks;
import com.elrorio.util.FileUtil;
import com.elrorio.util.SizeFormatter;
import com.elrorio.util.log.SwitchableLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFileTransfer implements FileTransfer {

    protected static final File DEFAULT_LOCAL_DIRECTORY;
    /**
     * MessageFormat pattern used by formatRemoteFile with six arguments: directory flag, name,
     * readable flag, writable flag, formatted size and date, in that order.
     */
    protected static final String FILE_LISTING_TEMPLATE;

    protected String proxyType;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String hostname;
    protected int port;
    /**
     * Milliseconds, going by the parameter name of setTimeout; no range check is made here.
     */
    protected long timeout;
    protected String username;
    protected String password;
    /**
     * Returned and replaced by getBlockTransferSize and setBlockTransferSize with no validation,
     * so zero or negative values are stored as given.
     */
    protected int transferBufferSizeBytes;
    protected boolean passiveTransferModeRequired;
    /**
     * setAuto(true) stores 0, setAscii stores 1, and both setBinary and setAuto(false) store 2.
     */
    protected int transferMode;
    protected String wireEncoding;
    protected boolean uploadedFileTimestampPreservingRequired;
    protected boolean downloadedFileTimestampPreservingRequired;
    /**
     * The constructor rejects null here; setTimeZone stores whatever it is given.
     */
    protected TimeZone timeZone;
    /**
     * Set only after a directory check, and always normalized and absolute; mdownload relies on
     * this when it tests startsWith against resolved paths.
     */
    protected Path currentLocalDirectory;
    protected final Logger logger;
    /**
     * Copy-on-write, so raiseEvent iterates a snapshot and listeners can be added or removed
     * during an event without a ConcurrentModificationException.
     */
    protected final Set<FileTransferListener> listeners;

    /**
     * Must be non-null before getInputStream or getOutputStream is called, because both submit
     * their pipe task to it; disposeExecutorService shuts it down and clears it.
     */
    protected ExecutorService executorService;

    protected boolean connected;
    /**
     * Volatile so that interrupt() called on another thread is seen by a running mdownload or
     * mupload loop on its next item.
     */
    protected volatile boolean interrupted;


    /**
     * Fields are assigned first and validated afterward; a failed check throws, so no instance is
     * returned. A null localDirectory fails with a NullPointerException at the isDirectory call.
     * The static messages array is already filled when this runs, because static initialization
     * happens before any instance is built.
     */
    protected AbstractFileTransfer(String proxyType, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
                                   String hostname, int port, long timeout, String username, String password,
                                   int transferBufferSizeBytes, boolean passiveTransferModeRequired, int transferMode, String wireEncoding,
                                   boolean uploadedFileTimestampPreservingRequired, boolean downloadedFileTimestampPreservingRequired,
                                   TimeZone timeZone, File localDirectory, Logger logger, Set<FileTransferListener> initialListeners) {
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;

        this.hostname = hostname;
        this.port = port;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        this.passiveTransferModeRequired = passiveTransferModeRequired;
        this.transferMode = transferMode;
        this.wireEncoding = wireEncoding;
        this.uploadedFileTimestampPreservingRequired = uploadedFileTimestampPreservingRequired;
        this.downloadedFileTimestampPreservingRequired = downloadedFileTimestampPreservingRequired;

        Checks.checkNotNull(timeZone);
        this.timeZone = timeZone;

        // The directory must exist as a directory now; messages[1] is the failure text, the same
        // one setLocalDir uses.
        Checks.checkArgument(localDirectory.isDirectory(), messages[1]);
        this.currentLocalDirectory = localDirectory.toPath().normalize().toAbsolutePath();

        Checks.checkNotNull(logger);
        this.logger = logger;

        Checks.checkNotNull(initialListeners);
        // Copies the caller's set, so later changes to initialListeners do not reach this object,
        // and duplicates collapse into one entry.
        this.listeners = new CopyOnWriteArraySet<>(initialListeners);
    }

    @Override
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    @Override
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    /**
     * Resets only the proxy fields; host, port and credentials for the server itself are left as
     * they are.
     */
    @Override
    public void clearProxySettings() {
        proxyType = null;
        proxyHost = null;
        proxyPort = 0;
        proxyUsername = null;
        proxyPassword = null;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public void setHostname(String hostname) {
        // Null is rejected for the hostname only; setPort, setTimeout, setUsername and setPassword
        // accept any value.
        Checks.checkNotNull(hostname);
        this.hostname = hostname;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getBlockTransferSize() {
        return transferBufferSizeBytes;
    }

    @Override
    public void setBlockTransferSize(int sizeBytes) {
        transferBufferSizeBytes = sizeBytes;
    }

    @Override
    public boolean getPassive() {
        return passiveTransferModeRequired;
    }

    @Override
    public void setPassive(boolean passive) {
        passiveTransferModeRequired = passive;
    }

    @Override
    public int getMode() {
        return transferMode;
    }

    @Override
    public void setAscii() {
        transferMode = 1;
    }

    @Override
    public void setBinary() {
        transferMode = 2;
    }

    /**
     * Turning auto off falls back to the same value setBinary stores, not to the ASCII value.
     */
    @Override
    public void setAuto(boolean auto) {
        transferMode = auto ? 0 : 2;
    }

    @Override
    public String getWireEncoding() {
        return wireEncoding;
    }

    @Override
    public void setWireEncoding(String charsetName) {
        wireEncoding = charsetName;
    }

    @Override
    public void setPreserveFileUploadTimestamp(boolean preserve) {
        uploadedFileTimestampPreservingRequired = preserve;
    }

    @Override
    public void setPreserveFileDownloadTimestamp(boolean preserve) {
        downloadedFileTimestampPreservingRequired = preserve;
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public boolean getDebug() {
        // True only when the level is exactly FINEST; a logger left at another level, or with no
        // level of its own (getLevel returns null), reads as not debugging.
        return logger.getLevel() == Level.FINEST;
    }

    @Override
    public void setDebug(boolean debug) {
        // Turning debug off sets OFF rather than restoring a previous level, which also silences
        // the warnings written by logError.
        logger.setLevel(debug ? Level.FINEST : Level.OFF);
    }

    @Override
    public PrintStream getDebugStream() {
        // Returns null unless the logger is a SwitchableLogger; the cast throws ClassCastException
        // if that logger's output stream is not a PrintStream.
        return !(logger instanceof SwitchableLogger) ? null : (PrintStream) ((SwitchableLogger) logger).getOutputStream();
    }

    @Override
    public void setDebugStream(PrintStream output) {
        // For any other logger type the request is silently ignored.
        if (!(logger instanceof SwitchableLogger)) return;
        ((SwitchableLogger) logger).replaceOutput(output);
    }

    @Override
    public void addFileTransferListener(FileTransferListener listener) {
        // Null listeners are rejected; adding the same listener twice leaves one entry, because
        // the field is a set.
        Checks.checkNotNull(listener);
        listeners.add(listener);
    }

    @Override
    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    @Override
    public File getLocalDir() {
        return currentLocalDirectory.toFile();
    }

    @Override
    public void setLocalDir(File localDir) {
        // A relative localDir is made absolute against the process working directory by
        // toAbsolutePath, not against the current local directory; for example "a/../b" normalizes
        // to "b" and then becomes the working directory plus "b".
        Checks.checkArgument(localDir.isDirectory(), messages[1]);
        currentLocalDirectory = localDir.toPath().normalize().toAbsolutePath();
    }

    /**
     * The pattern is a Java regular expression that must match the whole name, because
     * String.matches is used; ".*\\.txt" accepts "a.txt" but not "a.txt.bak". Directories that
     * match are included, and mupload filters them out.
     */
    public Enumeration getLocalDirListing(final String localFilenamePattern) {
        File[] files = getLocalDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().matches(localFilenamePattern);
            }
        });

        // listFiles returns null when the directory cannot be read, and that case yields an empty
        // enumeration instead of an exception.
        return files == null ? new Vector().elements()
                : Collections.enumeration(Arrays.asList(files));
    }

    @Override
    public Enumeration getLocalDirListing() {
        // Uses messages[0] as the default pattern; the remote no-argument listing methods use the
        // same default.
        return getLocalDirListing(messages[0]);
    }

    @Override
    public File makeLocalDir(String filename) throws FileTransferException {
        // The name is resolved against the current local directory, so a relative name creates a
        // directory inside it, and any failure from FileUtil is rethrown through
        // FileTransferException.wrap.
        File dir = resolveLocalPathFor(filename);
        try {
            return FileUtil.ensureDirectory(dir);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Any exception from disconnect is swallowed, so close never throws because of a failed
     * disconnect.
     */
    @Override
    public void close() {
        try {
            disconnect();
        } catch (Exception e) {/*NoOP*/}
    }

    /**
     * Each entry is appended exactly as formatRemoteFile returns it; no separator is added between
     * entries here.
     */
    @Override
    public String getDirListingAsString(String filenamePattern) throws FileTransferException {
        Enumeration files = getDirListing(filenamePattern);
        StringBuilder result = new StringBuilder();
        while (files.hasMoreElements()) {
            result.append(formatRemoteFile((FileTransferRemoteFile) files.nextElement()));
        }
        return result.toString();
    }

    @Override
    public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException {
        return getDirListing(messages[0]);
    }

    @Override
    public String getDirListingAsString() throws FileTransferException {
        return getDirListingAsString(messages[0]);
    }

    @Override
    public Enumeration getNameListing(String filenamePattern) throws FileTransferException {
        // Keeps the remote listing order and collects only each entry's filename, including the
        // names of directories.
        Enumeration files = getDirListing(filenamePattern);
        Vector names = new Vector();
        while (files.hasMoreElements()) {
            FileTransferRemoteFile file = (FileTransferRemoteFile) files.nextElement();
            names.add(file.getFilename());
        }
        return names.elements();
    }

    @Override
    public Enumeration getNameListing() throws FileTransferException {
        return getNameListing(messages[0]);
    }

    /**
     * Adds getFilesize for every entry returned by getRemoteFileList, directories included; for
     * entries of 100 and 50 bytes plus a directory reported as 4096, the result is 4246.
     */
    @Override
    public long getRecursiveDirectorySize(String filenamePattern) throws FileTransferException {
        Vector files = getRemoteFileList(filenamePattern);
        Enumeration elements = files.elements();
        long totalSize = 0;
        while (elements.hasMoreElements()) {
            totalSize += ((FileTransferRemoteFile) elements.nextElement()).getFilesize();
        }
        return totalSize;
    }

    /**
     * Counts only non-directory entries, so the example above gives 2, while the size sum still
     * includes the directory.
     */
    @Override
    public int getRecursiveDirectoryFileCount(String filenamePattern) throws FileTransferException {
        Vector files = getRemoteFileList(filenamePattern);
        Enumeration elements = files.elements();
        int count = 0;
        while (elements.hasMoreElements()) {
            if (!((FileTransferRemoteFile) elements.nextElement()).isDirectory()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void setFileModificationTime(String remoteFilename, Date timestamp) throws FileTransferException {
        // Same operation as setFileTimestamp, offered under a second name.
        setFileTimestamp(remoteFilename, timestamp);
    }

    @Override
    public void makeDir(String remotePath) throws FileTransferException {
        // Always recursive, so any missing parent directories are also requested.
        makeDirRecursive(remotePath);
    }

    @Override
    public void deleteDir(String remotePath) throws FileTransferException {
        // Non-recursive form; mdelete passes true for the directories it meets.
        deleteDir(remotePath, false);
    }

    /**
     * Uses dirname as a listing pattern. Files go to deleteFile and directories to recursive
     * deleteDir. Unlike the mdownload and mupload loops, this one does not check interrupted, and
     * the first exception stops it, leaving later entries in place.
     */
    @Override
    public void mdelete(String dirname) throws FileTransferException {
        Enumeration files = getDirListing(dirname);
        while (files.hasMoreElements()) {
            FileTransferRemoteFile file = (FileTransferRemoteFile) files.nextElement();
            if (!file.isDirectory()) {
                deleteFile(file.getFilename());
            } else {
                deleteDir(file.getFilename(), true);
            }
        }
    }

    @Override
    public void download(OutputStream destination, String remoteFilename) throws FileTransferException {
        // A plain stream download is a resume from position 0.
        resumeDownload(destination, remoteFilename, 0L);
    }

    @Override
    public File download(String remoteFilename) throws FileTransferException {
        // The local name equals the remote name; the two-argument overload decides where it is
        // written.
        return download(remoteFilename, remoteFilename);
    }

    @Override
    public void resumeDownload(String remoteFilename, long restartPosition) throws FileTransferException {
        resumeDownload(remoteFilename, remoteFilename, restartPosition);
    }

    /**
     * Each element is cast to String, so any other element type fails with ClassCastException. The
     * flag is checked only between files, so an interrupt does not stop the file already being
     * downloaded.
     */
    @Override
    public void mdownload(Enumeration remoteFilenames) throws FileTransferException {
        while (remoteFilenames.hasMoreElements()) {
            if (interrupted) break;
            String filename = (String) remoteFilenames.nextElement();
            download(filename);
        }
    }

    /**
     * Directories in the listing are skipped. Each file name is first resolved locally and must
     * stay inside currentLocalDirectory: with a local directory of /data, "../x" resolves to /x
     * and is refused, which ends the loop and leaves files already downloaded in place.
     */
    @Override
    public void mdownload(String remoteFileSpec) throws FileTransferException {
        Enumeration files = getDirListing(remoteFileSpec);
        while (files.hasMoreElements()) {
            if (interrupted) break;
            FileTransferRemoteFile file = (FileTransferRemoteFile) files.nextElement();
            if (!file.isDirectory()) {
                // Path.startsWith compares whole name elements, so /database/x is not treated as
                // being under /data.
                if (!resolveLocalPathFor(file.getFilename()).toPath().startsWith(currentLocalDirectory)) {
                    throw FileTransferException.wrap(new IllegalArgumentException("Invalid file name: " + file.getFilename()));
                }
                download(file.getFilename());
            }
        }
    }

    @Override
    public void downloadDir(String remoteFileSpec, int numberOfRetries, boolean verifyTimestamp) throws FileTransferException {
        // Supplies 0 as the final argument of the four-argument overload.
        downloadDir(remoteFileSpec, numberOfRetries, verifyTimestamp, 0);
    }

    @Override
    public void downloadDir(String remoteFileSpec) throws FileTransferException {
        downloadDir(remoteFileSpec, 0, false);
    }

    @Override
    public void upload(InputStream source, long size, String remoteFilename, boolean append) throws FileTransferException {
        // In append mode the restart position is the current remote size, so 1000 bytes already on
        // the server start the upload at 1000; if the size cannot be read, safeSizeOf gives 0 and
        // the whole source is sent from the start.
        resumeUpload(source, size, remoteFilename, append ? safeSizeOf(remoteFilename) : 0L);
    }

    @Override
    public void upload(byte[] data, String remoteFilename, boolean append) throws FileTransferException {
        // The declared size is the array length, so the whole array is always sent.
        upload(new ByteArrayInputStream(data), data.length, remoteFilename, append);
    }

    @Override
    public void upload(byte[] data, String remoteFilename) throws FileTransferException {
        upload(data, remoteFilename, false);
    }

    @Override
    public void upload(File file, String remoteFilename) throws FileTransferException {
        upload(file, remoteFilename, false);
    }

    @Override
    public void upload(File file, boolean append) throws FileTransferException {
        // Only the last name element is used remotely, so the local directory structure is not
        // reproduced.
        upload(file, file.getName(), append);
    }

    /**
     * Uploads under the name plus suffix and then renames, so "report.csv" with ".part" is sent as
     * "report.csv.part" and then renamed to "report.csv"; if the upload throws, the rename is not
     * attempted.
     */
    @Override
    public void upload(String tempFileSuffix, File localFile) throws FileTransferException {
        String tempRemoteFilename = localFile.getName() + tempFileSuffix;
        upload(localFile, tempRemoteFilename);
        renameFile(tempRemoteFilename, localFile.getName());
    }

    @Override
    public void upload(File file) throws FileTransferException {
        upload(file, false);
    }

    @Override
    public void upload(String localFilename, String remoteFilename, boolean append) throws FileTransferException {
        // The local name is resolved against the current local directory before the File overload
        // runs.
        upload(resolveLocalPathFor(localFilename), remoteFilename, append);
    }

    @Override
    public void upload(String localFilename, String remoteFilename) throws FileTransferException {
        upload(localFilename, remoteFilename, false);
    }

    @Override
    public void upload(String localFilename, boolean append) throws FileTransferException {
        // The remote name is the last element of the resolved path, so "sub/a.txt" is uploaded as
        // "a.txt".
        File file = resolveLocalPathFor(localFilename);
        upload(file, file.getName(), append);
    }

    @Override
    public void upload(String localFilename) throws FileTransferException {
        upload(localFilename, false);
    }

    @Override
    public void resumeUpload(File source, long restartPosition) throws FileTransferException {
        // The remote file takes the local file's own name.
        resumeUpload(source, source.getName(), restartPosition);
    }

    @Override
    public void resumeUpload(String localFilename, long restartPosition) throws FileTransferException {
        resumeUpload(resolveLocalPathFor(localFilename), restartPosition);
    }

    @Override
    public String uploadUnique(File file) throws FileTransferException {
        // try-with-resources closes the local stream after the upload returns or fails; any
        // exception raised here or by the upload is rethrown through FileTransferException.wrap.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            return uploadUnique(inputStream, file.getName());
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public String uploadUnique(String localFilename) throws FileTransferException {
        return uploadUnique(resolveLocalPathFor(localFilename));
    }

    /**
     * Each element must be a String; it is resolved locally and uploaded under its last name
     * element. Interrupt is checked only between files.
     */
    @Override
    public void mupload(Enumeration localFilenames) throws FileTransferException {
        while (localFilenames.hasMoreElements()) {
            if (interrupted) break;
            upload((String) localFilenames.nextElement());
        }
    }

    @Override
    public void mupload(String localFileSpec) throws FileTransferException {
        // The spec is the regular expression used by getLocalDirListing; matching directories are
        // skipped rather than uploaded.
        Enumeration files = getLocalDirListing(localFileSpec);
        while (files.hasMoreElements()) {
            if (interrupted) break;
            File file = (File) files.nextElement();
            if (!file.isDirectory()) {
                upload(file);
            }
        }
    }

    @Override
    public void uploadDir(File directory, int numberOfRetries, boolean verifyTimestamp, String remotePath) throws FileTransferException {
        // Supplies 0 as the final argument of the five-argument overload.
        uploadDir(directory, numberOfRetries, verifyTimestamp, remotePath, 0);
    }

    @Override
    public void uploadDir(File directory, String remotePath) throws FileTransferException {
        // Defaults to no retries and no timestamp check.
        uploadDir(directory, 0, false, remotePath);
    }

    @Override
    public void uploadDir(File directory) throws FileTransferException {
        uploadDir(directory, "");
    }

    @Override
    public InputStream getInputStream(String remoteFilename, long restartPosition) throws FileTransferException {
        FileTransferPipedInputStream inputStream;
        try {
            // The stream is created first and then submitted as a task, so the remote read runs on
            // an executor thread while the caller reads from the returned stream; any exception
            // from creating or submitting it is wrapped.
            inputStream = FileTransferPipedInputStream.streamFor(this, remoteFilename, restartPosition);
            executorService.submit(inputStream);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream(String remoteFilename, long restartPosition) throws FileTransferException {
        FileTransferPipedOutputStream outputStream;
        try {
            // Same pattern as getInputStream, with 0L supplied as the fourth argument of
            // streamFor; the caller writes while the submitted task uploads.
            outputStream = FileTransferPipedOutputStream.streamFor(this, remoteFilename, restartPosition, 0L);
            executorService.submit(outputStream);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
        return outputStream;
    }

    @Override
    public void interrupt() {
        // Only sets the flag; nothing is cancelled directly, and the flag stays set until reset()
        // is called.
        interrupted = true;
    }

    @Override
    public boolean interrupted() {
        return interrupted;
    }

    @Override
    public void reset() {
        interrupted = false;
    }

    protected void disposeExecutorService() {
        // Safe to call repeatedly: after the first call the field is null and later calls return
        // at once.
        if (executorService == null) return;
        // shutdownNow tries to stop running pipe tasks as well as queued ones, so streams still in
        // use may fail afterward.
        executorService.shutdownNow();
        executorService = null;
    }

    protected File resolveLocalPathFor(String filenameOrPath) {
        // Path.resolve returns the argument itself when it is absolute, and ".." segments are kept
        // until normalize, so with a base of /data, "../etc/x" becomes /etc/x; mdownload checks
        // for this case.
        return currentLocalDirectory.resolve(filenameOrPath).normalize().toAbsolutePath().toFile();
    }

    protected void setModificationTime(File file, long timestamp) {
        // Only acts when downloaded timestamps are to be preserved; failures are logged and never
        // thrown, so a download does not fail because of its timestamp.
        if (!downloadedFileTimestampPreservingRequired) return;
        try {
            Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(timestamp));
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(String remoteFilename, File toFile) {
        if (!downloadedFileTimestampPreservingRequired) return;
        try {
            // Fetches the remote timestamp and copies it onto the local file; any failure along
            // the way is only logged.
            Date timestamp = getFileTimestamp(remoteFilename);
            Files.setLastModifiedTime(toFile.toPath(), FileTime.fromMillis(timestamp.getTime()));
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(File fromNativeFile, String toRemoteFilename) {
        // Upload direction: gated by the upload flag, and copies the local last-modified time to
        // the remote file.
        if (!uploadedFileTimestampPreservingRequired) return;
        try {
            setFileTimestamp(toRemoteFilename, new Date(fromNativeFile.lastModified()));
        } catch (Exception e) {
            logError(e);
        }
    }

    protected long safeSizeOf(String path) {
        long size;
        try {
            // Any exception, including a missing remote file, gives 0, which is what lets an
            // append upload fall back to a full upload.
            size = getFilesize(path);
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }

    protected String formatRemoteFile(FileTransferRemoteFile file) {
        // Boolean attributes are passed as 0 when true and 1 when false, so the template can
        // choose text by index; the size is passed already formatted by SizeFormatter.
        return MessageFormat.format(FILE_LISTING_TEMPLATE,
                file.isDirectory() ? 0 : 1,
                file.getFilename(),
                file.isReadable() ? 0 : 1,
                file.isWritable() ? 0 : 1,
                SizeFormatter.format(file.getFilesize()),
                file.getFileDate());
    }

    protected void raiseEvent(FileTransferEvent event) {
        // An exception thrown by one listener propagates and skips the listeners after it.
        for (FileTransferListener listener : listeners) {
            event.accept(listener);
        }
    }

    protected void logError(Exception e) {
        // Nothing is logged once setDebug(false) has set the level to OFF.
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, messages[2], e);
        }
    }

    /**
     * Index 0 is the default listing pattern, index 1 the text for a failed local-directory check,
     * and index 2 the text used by logError.
     */
    private static final String[] messages;

    static {
        // Runs once when the class loads, before any constructor or method can read these
        // constants.
        FILE_LISTING_TEMPLATE = decode("");
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        messages = strings;
        DEFAULT_LOCAL_DIRECTORY = new File("");
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i1 = 0; i1 < chars.length; i1++) {
            int key;
            switch (i1 % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 42;
                    break;
            }
            // XOR with the same key restores the original value, so applying decode twice returns
            // the input; the output always has the same length as the input.
            chars[i1] = (char) (chars[i1] ^ key);
        }
        // Interning makes equal decoded strings share one instance in the string pool.
        return new String(chars).intern();
    }
}
