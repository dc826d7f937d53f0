/*
 * Declares everything a caller uses to drive one file transfer: connection and proxy settings,
 * transfer mode and encoding, local and remote directories, listings, and many overloads of
 * upload, download and resume. Every remote operation declares FileTransferException, which wraps
 * the protocol's own exception. Registered FileTransferListener objects are told what happens;
 * each FileTransferEvent picks its listener method through accept. The pipe streams of this
 * package run a transfer on another thread through the stream overloads of resumeDownload and
 * resumeUpload.
 */
package com.elrorio.filetransfer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A file transfer over one protocol (FTP, FTPS): connection settings, remote and local directories, listings,
 * uploads and downloads. <code>FtpTransfer</code>, <code>FtpsTransfer</code> and <code>AbstractFileTransfer</code>
 * implement it; the operations of this package run against it.
 */
public interface FileTransfer {

    void setProxyType(String proxyType);

    void setProxyHost(String proxyHost, int proxyPort);

    void setProxyAuthentication(String username, String password);

    void clearProxySettings();

    String getHostname();

    void setHostname(String hostname);

    int getPort();

    void setPort(int port);

    long getTimeout();

    void setTimeout(long timeoutMillis);

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);

    int getBlockTransferSize();

    void setBlockTransferSize(int sizeBytes);

    boolean getPassive();

    void setPassive(boolean passive);

    /**
     * The mode is reported as an int; setAscii and setBinary take no argument, while setAuto takes
     * a flag.
     */
    int getMode();

    void setAscii();

    void setBinary();

    void setAuto(boolean auto);

    String getWireEncoding();

    void setWireEncoding(String charsetName);

    void setPreserveFileUploadTimestamp(boolean preserve);

    void setPreserveFileDownloadTimestamp(boolean preserve);

    void setTimeZone(TimeZone timeZone);

    boolean getDebug();

    void setDebug(boolean debug);

    PrintStream getDebugStream();

    void setDebugStream(PrintStream output);

    /**
     * Listeners added here receive events through FileTransferEvent.accept; error events reach
     * only listeners that also implement FileTransferErrorListener, and other listeners skip them.
     */
    void addFileTransferListener(FileTransferListener listener);

    void removeFileTransferListener(FileTransferListener listener);

    File getLocalDir();

    void setLocalDir(File localDir);

    /**
     * A raw Enumeration, like getNameListing and the mdownload and mupload parameters, so callers
     * must cast each element themselves.
     */
    Enumeration getLocalDirListing();

    File makeLocalDir(String filename) throws FileTransferException;

    void close();

    String getDirListingAsString(String filenamePattern) throws FileTransferException;

    /**
     * Typed as FileTransferRemoteFile, unlike getNameListing; getRemoteFileList returns the same
     * element type in a Vector.
     */
    Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException;

    String getDirListingAsString() throws FileTransferException;

    Enumeration getNameListing(String filenamePattern) throws FileTransferException;

    Enumeration getNameListing() throws FileTransferException;

    long getRecursiveDirectorySize(String filenamePattern) throws FileTransferException;

    int getRecursiveDirectoryFileCount(String filenamePattern) throws FileTransferException;

    void setFileModificationTime(String remoteFilename, Date timestamp) throws FileTransferException;

    void makeDir(String remotePath) throws FileTransferException;

    void deleteDir(String remotePath) throws FileTransferException;

    void mdelete(String dirname) throws FileTransferException;

    void download(OutputStream destination, String remoteFilename) throws FileTransferException;

    File download(String remoteFilename) throws FileTransferException;

    void resumeDownload(String remoteFilename, long restartPosition) throws FileTransferException;

    void mdownload(Enumeration remoteFilenames) throws FileTransferException;

    void mdownload(String remoteFileSpec) throws FileTransferException;

    void downloadDir(String remoteFileSpec, int numberOfRetries, boolean verifyTimestamp) throws FileTransferException;

    void downloadDir(String remoteFileSpec) throws FileTransferException;

    void upload(InputStream source, long size, String remoteFilename, boolean append) throws FileTransferException;

    void upload(byte[] data, String remoteFilename, boolean append) throws FileTransferException;

    void upload(byte[] data, String remoteFilename) throws FileTransferException;

    void upload(File file, String remoteFilename) throws FileTransferException;

    void upload(File file, boolean append) throws FileTransferException;

    /**
     * The suffix comes first; a call with a String and a File resolves here, while two Strings
     * resolve to the local/remote filename overloads.
     */
    void upload(String tempFileSuffix, File localFile) throws FileTransferException;

    void upload(File file) throws FileTransferException;

    void upload(String localFilename, String remoteFilename, boolean append) throws FileTransferException;

    void upload(String localFilename, String remoteFilename) throws FileTransferException;

    void upload(String localFilename, boolean append) throws FileTransferException;

    void upload(String localFilename) throws FileTransferException;

    void resumeUpload(File source, long restartPosition) throws FileTransferException;

    void resumeUpload(String localFilename, long restartPosition) throws FileTransferException;

    String uploadUnique(File file) throws FileTransferException;

    String uploadUnique(String localFilename) throws FileTransferException;

    void mupload(Enumeration localFilenames) throws FileTransferException;

    void mupload(String localFileSpec) throws FileTransferException;

    void uploadDir(File directory, int numberOfRetries, boolean verifyTimestamp, String remotePath) throws FileTransferException;

    void uploadDir(File directory, String remotePath) throws FileTransferException;

    void uploadDir(File directory) throws FileTransferException;

    InputStream getInputStream(String remoteFilename, long restartPosition) throws FileTransferException;

    OutputStream getOutputStream(String remoteFilename, long restartPosition) throws FileTransferException;

    /**
     * Pairs with interrupted, which reports the flag this sets.
     */
    void interrupt();

    boolean interrupted();

    void reset();

    /**
     * Returns a FileTransfer, so a call can be chained straight after the setters.
     */
    FileTransfer connect() throws FileTransferException;

    void deleteDir(String dir, boolean recursive) throws FileTransferException;

    boolean exists(String path) throws FileTransferException;

    void deleteFile(String remoteFile) throws FileTransferException;

    /**
     * Unlike close, disconnect declares FileTransferException, so callers must handle a failure.
     */
    void disconnect() throws FileTransferException;

    File download(String remoteFile, String localFile) throws FileTransferException;

    String getDir() throws FileTransferException;

    Enumeration<FileTransferRemoteFile> getDirListing(String mask) throws FileTransferException;

    boolean isDirectory(String path) throws FileTransferException;

    long getFilesize(String remoteFile) throws FileTransferException;

    Date getFileTimestamp(String remoteFile) throws FileTransferException;

    void setFileTimestamp(String remoteFile, Date date) throws FileTransferException;

    boolean sameChecksum(File file, String remoteFile) throws FileTransferException;

    boolean isConnected();

    void makeDirRecursive(String directory) throws FileTransferException;

    void renameFile(String oldName, String newName) throws FileTransferException;

    void resumeDownload(String remoteFile, String localFile, long startOffset) throws FileTransferException;

    void setDir(String dir) throws FileTransferException;

    void setDirUp() throws FileTransferException;

    void upload(File file, String remoteFile, boolean append) throws FileTransferException;

    String uploadUnique(InputStream in, String suffix) throws FileTransferException;

    /**
     * Typed as Object; callers must cast to the protocol's own class.
     */
    Object getImplementation();

    FileTransfer copy();

    void abortDownloadThreads();

    void abortDownloadThread(String filename);

    void abortUploadThread(String filename);

    void abortUploadThreads();

    /**
     * Shares its first three parameter types with the retry overload; only the trailing int
     * selects this one, and here the int after the path is a depth.
     */
    void downloadDir(String dir, int maxDepth, boolean downloadBinary, int mode) throws FileTransferException;

    Vector<FileTransferRemoteFile> getRemoteFileList(String remDir) throws FileTransferException;

    /**
     * Same pattern as the downloadDir pair: the trailing int alone separates this from the
     * four-argument uploadDir.
     */
    void uploadDir(File dir, int maxDepth, boolean uploadBinary, String remoteDirectory, int directoryT) throws FileTransferException;

    void resumeUpload(File file, String remoteFile, long startOffset) throws FileTransferException;

    /**
     * FileTransferPipedInputStream.run calls this with its pipe's writing end and closes that end
     * whether the call returns or throws, so the reader sees end of data.
     */
    void resumeDownload(OutputStream os, String remoteFile, long startOffset) throws FileTransferException;

    /**
     * FileTransferPipedOutputStream.run calls this with its pipe's reading end, passing its size
     * value as the second argument and its restart position as the last.
     */
    void resumeUpload(InputStream fis, long nextIndex, String remoteFile, long startOffset) throws FileTransferException;
}
