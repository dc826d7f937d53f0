package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.util.Checks;
import com.elrorio.util.FileUtil;
import com.elrorio.util.IoHelper;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.log.SwitchableLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This class provides an FTPS client. It provides a full suite of FTPS
 * client commands such as upload, download, rename, delete, download directory,
 * upload directory, etc.
 */
public class Ftps implements AutoCloseable {

  private static final int BUFFER_SIZE = 8192;

  private static final String charsetName;

  private String clientCertificatePath = null;
  private String username              = null;
  private String password              = null;
  private File   localDir              = null;

  private FtpsClient client         = null;

  private LinkedList    listeners          = new LinkedList();
  private FtpsCertificateVerifier certificateVerifier = null;
  private SwitchableLogger logger             = SwitchableLogger.create(Level.OFF);
  private String        host               = null;
  private String        currentDir;
  /**
   * Volatile so that an abort requested from another thread is seen by the running transfer loops.
   */
  private volatile boolean aborted            = false;
  private File          localFile          = null;
  public static int     abortFlag;
  private static final String[] messages;

  public synchronized void mdelete(String paramFiles) throws FtpException {
    PathFilter filter = lookupEncoding(paramFiles);
    Enumeration filteredEnum = getDirListing();

    // The loop stops at the first check after an interruption. Entries already deleted stay
    // deleted.
    while (filteredEnum.hasMoreElements() && !interrupted()) {
      FtpFile file = (FtpFile) filteredEnum.nextElement();
      String filename = file.getFilename();
      boolean toDelete = (filter.accepts(filename));

      if (toDelete) {
        // Matching directories are removed with deleteDir; plain files are removed with
        // deleteFile.
        if (file.isDirectory()) {
          deleteDir(filename);
        } else {
          deleteFile(filename);
        }
      }
    }
  }

  public synchronized void mdownload(Enumeration fileList) throws FtpException {
    while (fileList.hasMoreElements() && !interrupted()) {
      String entry = fileList.nextElement().toString();
      if (entry != null) {
        download(entry);
      }
    }
  }

  public synchronized void mdownload(String paramFiles) throws FtpException {
    PathFilter filter = lookupEncoding(paramFiles);
    Enumeration filteredEnum = getDirListing();

    while ((filteredEnum.hasMoreElements()) && !interrupted()) {
      FtpFile file = (FtpFile) filteredEnum.nextElement();
      String filename = file.getFilename();
      boolean isDirectory = file.isDirectory();
      // Directories are never downloaded, even when their name matches the filter.
      boolean toDownload = ((!isDirectory) && filter.accepts(filename));

      if (toDownload) {
        download(filename);
      }
    }
  }

  public synchronized void mupload(Enumeration streams) throws FtpException {
    while (streams.hasMoreElements() && !interrupted()) {
      // Each element must be a String; any other type fails the cast.
      String entry = (String) streams.nextElement();
      if (entry != null) {
        upload(entry);
      }
    }
  }

  public synchronized void mupload(String paramFiles) throws FtpException {
    PathFilter filter = lookupEncoding(paramFiles);

    // Only the top-level entries of the local directory are matched. A matching directory is
    // passed to upload(File), which sends it on to uploadDir.
    File[] localList = getLocalDir().listFiles();
    int i = 0;

    while ((i < localList.length) && !interrupted()) {
      String localfile = localList[i].getName();
      boolean toUpload = filter.accepts(localfile);

      if (toUpload) {
        upload(localList[i]);
      }

      i++;
    }
  }

  public synchronized String noop() throws FtpException {

    // The client must still be open before a command is sent.
    checkClientClosed();
    return client.noop().toString();
  }

  public String readResponse() throws FtpException {
    return client.readResponse().toString();
  }

  public void removeFtpListener(FtpListener listener) {
    // Copy-on-write: the list is copied and changed outside the lock, and only the reference swap
    // is synchronized. Code already holding the old list sees it unchanged.
    LinkedList tmpListeners = (LinkedList) listeners.clone();
    tmpListeners.remove(listener);

    synchronized (this) {
      listeners = tmpListeners;
    }
  }

  public synchronized void renameFile(String sourceFilename, String destFilename) throws FtpException {

    Checks.checkNotNull(sourceFilename);
    Checks.checkNotNull(destFilename);

    checkClientClosed();

    client.rename(sourceFilename, destFilename);

    // The rename event fires only after the server accepted the rename. It carries the current
    // remote directory.
    fireEvent(new FtpRenameFileEvent(this, sourceFilename, destFilename, currentDir));
  }

  /**
   * Resets the <code>Ftps</code> object by clearing its aborted flag.
   */
  public void reset() {

    // Upload paths call this after reconnecting so that a previous abort does not block later
    // work.
    aborted = false;
  }

  /**
   * Resumes a partial download of the file to the local machine. The file
   * is downloaded starting at the position specified by <code>offset</code>.
   * The downloaded file is renamed <code>filename</code>.
   *
   * @param filename name of the file to be downloaded
   * @param offset position to resume downloading the file from
   */
  public synchronized File resumeDownload(String filename, long offset) throws FtpException {
    return resumeDownload(filename, filename, offset);
  }

  /**
   * Resumes a partial download of the file to the local machine. The file
   * is downloaded from the position specified by <code>offset</code>.
   * The downloaded file is renamed <code>destFilename</code>.
   *
   * @param sourceFilename name of the remote file to be downloaded
   * @param destFilename name to save the downloaded file as
   * @param offset position to resume downloading the file from
   */
  public synchronized File resumeDownload(String sourceFilename, String destFilename, long offset) throws FtpException {

    // If offset = 0, it's the same thing as downloading the file
    // normally.
    if (offset == 0) {
      // With offset zero, the file is simply downloaded in full to destFilename.
      return download(sourceFilename, destFilename);
    }

    File destFile = new File(getLocalDir(), sourceFilename);
    localFile = destFile;
    // The temporary file's name is built from the current time in milliseconds, so it lives in the
    // local directory beside the target.
    File tempFile = new File(getLocalDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + messages[26]);
    FileOutputStream out = null;
    RandomAccessFile partialFileOut = null;
    BufferedInputStream partialFileIn = null;

    try {
      out = new FileOutputStream(tempFile);

      try {
        retrieveToStream(out, destFilename, offset);
      } catch (FtpException e) {
        // A failed retrieve is ignored; whatever was received is still merged.
      }

      // The remote data, fetched from the offset into the temporary file, is written over the
      // local file starting at that same offset. Bytes before the offset are kept, and any local
      // bytes past the end of the received data are left in place.
      partialFileOut = new RandomAccessFile(destFile, messages[25]);
      partialFileOut.seek(offset);

      partialFileIn = new BufferedInputStream(new FileInputStream(tempFile));

      byte[] b = new byte[getBlockTransferSize()];
      int n = partialFileIn.read(b);

      while (n != -1) {
        partialFileOut.write(b, 0, n);
        n = partialFileIn.read(b);
      }
    } catch (IOException e) {

      throw new FtpException(e.getMessage(), e);
    } finally {

      IoHelper.closeQuietly(out);
      IoHelper.closeQuietly(partialFileIn);
      closeQuietly(partialFileOut);
      // The temporary file is deleted in every case, including when the merge fails.
      tempFile.delete();
    }

    return destFile;
  }

  /**
   * Resumes the upload of the specified file starting at <code>offset</code>.
   *
   * @param localName file to upload
   * @param offset position in the file to resume the upload from
   *
   */
  public synchronized void resumeUpload(File localName, long offset) throws FtpException {
    resumeUpload(localName, localName.getName(), offset);
  }

  /**
   * Resumes the upload of the specified file starting at <code>offset</code>.
   *
   * @param localName file to upload
   * @param remoteName name of the file on the remote server
   * @param offset position in the file to resume the upload from
   *
   */
  public synchronized void resumeUpload(File localName, String remoteName, long offset) throws FtpException {

    Checks.checkNotNull(localName);
    checkClientClosed();

    localFile = localName;

    // This is the number of bytes still to send. For example, a 1000-byte file resumed at offset
    // 400 sends 600 bytes.
    long totalBytes = localName.length() - offset;
    InputStream inputStream = openFileInput(localName);

    Socket dataSocket = null;
    OutputStream outputStream = null;
    boolean wasExceptionThrown = false;

    try {

      inputStream.skip(offset);
      setupDataConnection();

      // The restart offset must be sent before the store command so the server appends from that
      // position. The local stream was already skipped by the same amount, keeping both sides
      // aligned.
      client.restart(Long.toString(offset));
      dataSocket = client.store(remoteName);
      outputStream = dataSocket.getOutputStream();

      upload2(inputStream, outputStream, remoteName, totalBytes, offset);
    } catch (FtpException e) {
      wasExceptionThrown = true;
      throw e;
    } catch (IOException e) {
      wasExceptionThrown = true;
      throw new FtpException(e.getMessage(), e);
    } finally {

      IoHelper.closeQuietly(inputStream);
      IoHelper.closeQuietly(outputStream);
      IoHelper.closeQuietly(dataSocket);
      // The transfer's completion reply is read only after the data socket is closed. This leaves
      // the control channel clear for the timestamp command that follows.
      readPendingResponse();

      try {
        // The timestamp is set only after a transfer that threw nothing and was not interrupted.
        // If the connection dropped, it is reopened and the aborted flag is cleared first.
        if ((!wasExceptionThrown) && (getPreserveUploadTimestamp()) && (!interrupted())) {

          if (!isConnected()) {
            connect();
            reset();
          }

          Date lastModifiedTime = new Date(localName.lastModified());
          setFileTimestamp(remoteName, lastModifiedTime);

          getDebugStream().println(messages[17] + remoteName + messages[13] + lastModifiedTime.toString() + "]");
        }
      } catch (FtpException ex) {
        // A failure to set the timestamp is only logged. It never fails an upload that already
        // succeeded.
        getDebugStream().println(messages[17] + remoteName + messages[16]);
      }
    }
  }

  /**
   * Resumes the upload of the specified file starting at <code>offset</code>.
   *
   * @param localName file to upload
   * @param offset position in the file to resume the upload from
   *
   */
  public synchronized void resumeUpload(String localName, long offset) throws FtpException {
    resumeUpload(localName, localName, offset);
  }

  /**
   * Resumes the upload of the specified file starting at <code>offset</code>.
   *
   * @param localName file to upload
   * @param remoteName name of the file on the remote server
   * @param offset position in the file to resume the upload from
   *
   */
  public synchronized void resumeUpload
          (String localName,
                  String remoteName,
                  long offset)
          throws FtpException {

    resumeUpload(new File(getLocalDir(), localName), remoteName, offset);
  }

  /**
   * Uploads the specified file.
   *
   * @param localName file to upload
   * @param remoteName name of the file on the remote server
   * @param createDirs whether or not to create subdirectories where the file is
   * stored on the remote or not
   *
   */
  public synchronized void upload(File localName, String remoteName, boolean createDirs) throws FtpException {

    boolean wasExceptionThrown = false;

    File sourceFile = localName;

    // Anything that is not a regular file goes to uploadDir. In that case remoteName and
    // createDirs are not used.
    if (!localName.isFile()) {
      uploadDir(localName);
      return;
    }

    InputStream inputStream = openFileInput(sourceFile);
    // The remote directory is captured before the transfer so that it can be restored if a
    // reconnect is needed for the timestamp.
    String oldDir = getDir();

    try {
      localFile = localName;
      storeFromStream(inputStream, remoteName, createDirs, localName.length(), 0, false);
    } catch (FtpException fe) {
      wasExceptionThrown = true;
      throw fe;
    } finally {
      IoHelper.closeQuietly(inputStream);

      try {

        if (!wasExceptionThrown && getPreserveUploadTimestamp() && !interrupted()) {

          Date lastModifiedTime = null;

          if (!isConnected()) {
            connect();
            reset();
            setDir(oldDir);
          }

          lastModifiedTime = new Date(localName.lastModified());
          setFileTimestamp(remoteName, lastModifiedTime);

          getDebugStream().println(messages[17] + remoteName + messages[13] + lastModifiedTime.toString() + "]");
        }
      } catch (FtpException e) {
        // If setting the timestamp (or reconnecting) fails, the modification-time command is tried
        // as a fallback. Only if that also fails is the error logged and dropped.
        try {

          Date lastModifiedTime = new Date(localName.lastModified());
          setFileModificationTime(remoteName, lastModifiedTime);

          getDebugStream().println(messages[17] + remoteName + messages[13] + lastModifiedTime.toString() + "]");
        } catch (FtpException fe) {
          getDebugStream().println(messages[17] + remoteName + messages[16]);
        }
      }
    }
  }

  /**
   * Uploads the specified file.
   *
   * @param localName file to upload
   * @param createDirs whether or not to create subdirectories where the file is
   * stored on the remote or not
   *
   */
  public synchronized void upload(File localName, boolean createDirs) throws FtpException {
    upload(localName, localName.getName(), createDirs);
  }

  /**
   * Uploads the specified file.
   *
   * @param localName file to upload
   * @param remoteName name of the file on the remote server
   *
   */
  public synchronized void upload(File localName, String remoteName) throws FtpException {

    upload(localName, remoteName, false);
  }

  /**
   * Uploads the specified file.
   *
   * @param localName file to upload
   *
   */
  public synchronized void upload(File localName) throws FtpException {

    upload(localName, false);
  }

  /**
   * Uploads the specified file.
   *
   * @param remoteName name of the remote file
   * @param localName file to upload
   *
   */
  public synchronized void upload(String remoteName, File localName) throws FtpException {

    boolean isRemotePathNull = StringUtils.isEmpty(remoteName);
    String tmp;

    // A non-empty remoteName uploads the file under its own local name.
    if (!isRemotePathNull) {
      upload(localName, false);
    } else {
      if (remoteName.startsWith(".")) {
        tmp = localName.getName() + remoteName;
      } else {
        tmp = localName.getName() + "." + remoteName;
      }

      String oldDir = getDir();

      upload(localName, tmp);

      boolean connected = false;
      connected = isConnected();
      if (!connected) {
        connect();
        reset();
        setDir(oldDir);
      }

      // Replace the original file with the temporary upload unless aborted
      if (!aborted) {
        String name = localName.getName();

        try {
          // A failed delete is ignored so that the rename is still attempted, for example when no
          // file of that name existed yet.
          deleteFile(name);
        } catch (FtpException e) {
        }

        try {
          renameFile(tmp, name);
        } catch (FtpException e) {
        }
      }
    }
  }

  /**
   * Uploads the specified file.
   *
   * @param sourceFilename name of the local file
   * @param destFilename name of the remote file
   * @param createDirs whether or not to create subdirectories where the file is
   * stored on the remote or not
   *
   */
  public synchronized void upload(String sourceFilename, String destFilename, boolean createDirs) throws FtpException {
    upload(new File(getLocalDir(), sourceFilename), destFilename, createDirs);
  }

  /**
   * Uploads the specified file.
   *
   * @param sourceFilename name of the local file
   * @param destFilename name of the remote file
   *
   */
  public synchronized void upload(String sourceFilename, String destFilename) throws FtpException {
    upload(sourceFilename, destFilename, false);
  }

  /**
   * Uploads the specified file.
   *
   * @param sourceFilename name of the file to upload
   * @param createDirs whether or not to create subdirectories where the file is
   * stored on the remote or not
   *
   */
  public synchronized void upload(String sourceFilename, boolean createDirs) throws FtpException {
    upload(sourceFilename, sourceFilename, createDirs);
  }

  /**
   * Uploads the specified file.
   *
   * @param sourceFilename name of the file to upload
   *
   */
  public synchronized void upload(String sourceFilename) throws FtpException {

    upload(sourceFilename, false);
  }

  /**
   * Uploads the specified contents of the <code>byte[]</code> array as a file.
   *
   * @param contents contents of the file
   * @param remoteName name to save the file as on the remote server
   * @param createDirs whether or not to create subdirectories where the file is
   * stored on the remote or not
   *
   */
  public synchronized void upload(byte[] contents, String remoteName, boolean createDirs) throws FtpException {

    ByteArrayInputStream bais = new ByteArrayInputStream(contents);
    // For a byte array, the total size is exact.
    storeFromStream(bais, remoteName, createDirs, contents.length, 0, false);
  }

  /**
   * Uploads the specified contents of the <code>byte[]</code> array as a file.
   *
   * @param contents contents of the file
   * @param filename name to save the file as on the remote server
   *
   */
  public synchronized void upload(byte[] contents, String filename) throws FtpException {
    upload(contents, filename, false);
  }

  /**
   * Uploads a stream of bytes as a file.
   *
   * @param stream the contents of the file
   * @param filename name to save the file as on the remote server
   * @param createDirs whether or not to create subdirectories where the
   * InputStream to be uploaded is stored on the remote or not
   *
   */
  public synchronized void upload(InputStream stream, String filename, boolean createDirs) throws FtpException {
    // The size is only the estimate from available(), and it stays -1 if that call throws.
    int totalBytes = -1;

    try {
      totalBytes = stream.available();
    } catch (IOException ioe) {
    }

    storeFromStream(stream, filename, createDirs, totalBytes, 0, false);
  }

  /**
   * Uploads a stream of bytes as a file. There is no limit to how large the
   * file size can be.
   *
   * @param stream the contents of the file
   * @param filename name to save the file as on the remote server
   *
   */
  public synchronized void upload(InputStream stream, String filename) throws FtpException {
    upload(stream, filename, false);
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   *
   */
  public synchronized void uploadDir(File localName) throws FtpException {

    uploadDir(localName, null);
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   *
   */
  public synchronized void uploadDir(File localName, String path) throws FtpException {

    Checks.checkNotNull(localName);
    Checks.checkArgument(localName.isDirectory(), messages[19] + localName);
    Checks.checkArgument(localName.exists(), messages[19] + localName);

    // 1. Create the directory (if it doesn't already exist).
    try {
      // A makeDir failure is ignored so that uploading into an existing remote directory still
      // proceeds.
      makeDir(localName.getName());
    } catch (FtpException fe) {
    }

    // Both the remote and the local working directories are switched into the directory being
    // uploaded. The finally block restores both, so each level of recursion returns its caller to
    // the parent directory.
    String oldDir = currentDir;
    setDir(localName.getName());
    File oldLocalDir = getLocalDir();
    setLocalDir(localName);

    // 2. Upload local files/directories.
    try {
      Enumeration files = getLocalDirListing();
      boolean abort;

      while (files.hasMoreElements()) {
        abort = interrupted();

        if (abort) {
          break;
        }

        File entry = (File) files.nextElement();
        boolean isFile = entry.isFile();

        if (isFile) {
          upload(path, entry);
          continue;
        }

        // Dot directories are skipped to avoid recursing into the current or parent entry.
        boolean isDotDir = isDotDirectory(entry);

        if (!isDotDir) {
          uploadDir(entry, path);
        }
      }
    } finally {
      // The directories are restored before the timestamp is set, so the directory's plain name
      // resolves in the parent. This runs even after an interruption or an exception in the loop.
      setDir(oldDir);
      setLocalDir(oldLocalDir);

      try {
        if (getPreserveUploadTimestamp()) {

          if (!isConnected()) {
            connect();
            reset();
          }

          Date lastModifiedTime = new Date(localName.lastModified());
          setFileTimestamp(localName.getName(), lastModifiedTime);

          logger.fine(messages[20] + localName.getName() + messages[13] + lastModifiedTime.toString() + "]");
        }
      } catch (Exception anyEx) {
        logger.fine(messages[20] + localName.getName() + messages[6]);
      }
    }
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   * @param tries number of times to recursively attempt to upload directory
   * @param createDirs whether or not to create subdirectories where the
   * directory is stored on the remote server or not
   *
   */
  public synchronized void uploadDir(File localName, int tries, boolean createDirs) throws FtpException {

    uploadDir(localName, tries, createDirs, null);
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   * @param tries number of times to recursively attempt to upload directory
   * @param createDirs whether or not to create subdirectories where the
   * directory is stored on the remote server or not
   *
   */
  public synchronized void uploadDir
          (File localName,
                  int tries,
                  boolean createDirs,
                  String path)
          throws FtpException {

    uploadDir(localName, tries, 0, createDirs, path);
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   * @param tries number of times to recursively attempt to upload directory
   * @param createDirs whether or not to create subdirectories where the
   * directory is stored on the remote server or not
   * @param numThreads number of threads to use for concurrent uploads
   *
   */
  public synchronized void uploadDir
          (File localName,
                  int tries,
                  boolean createDirs,
                  String path,
                  int numThreads)
          throws FtpException {

    uploadDir(localName, tries, 0, createDirs, path, numThreads);
  }

  // Create empty directories
  private void navigateEntries(Vector emptyDirectories, File localName) throws FtpException {
    try {
      Enumeration emptyDirs = emptyDirectories.elements();
      String strCurrentDirectory = getDir();

      // A trailing separator is added so the base directory can be re-entered after each makeDirs
      // call.
      if (!strCurrentDirectory.endsWith("/") && !strCurrentDirectory.endsWith("\\")) {
        strCurrentDirectory += "/";
      }

      while (emptyDirs.hasMoreElements()) {
        // Get each entries
        String absDir = (String) emptyDirs.nextElement();
        String relativeDir = FileUtil.relativePath(localName, new File(absDir), false);

        // create directories if necessary
        makeDirs(relativeDir);
        // reset to working directory
        setDir(strCurrentDirectory);
      }
    } catch (IOException ioe) {
      // The IOException is rethrown with its message only. The original exception is not attached
      // as the cause.
      throw new FtpException(ioe.getMessage());
    }
  }

  /**
   * Uploads the specified directory. Subdirectories will be created as
   * necessary on the remote server.
   *
   * @param localName name of the local directory to upload
   * @param tries number of times to recursively attempt to upload directory
   * @param tryDelay number of seconds to delay between retries
   * @param createDirs whether or not to create subdirectories where the
   * directory is stored on the remote server or not
   * @param path the remote Path to upload
   * @param numThreads number of threads to use for concurrent uploads
   *
   */
  public synchronized void uploadDir
          (File localName,
                  int tries,
                  int tryDelay,
                  boolean createDirs,
                  String path,
                  int numThreads)
          throws FtpException {

    // Zero or one thread falls back to the sequential overload. This check comes before the
    // negative check, so only values below zero are rejected.
    if (numThreads == 0 || numThreads == 1) {
      uploadDir(localName, tries, tryDelay, createDirs, path);
      return;
    }

    if (numThreads < 0) {
      throw new FtpException(messages[5] + numThreads + messages[9]);
    }

    String oldDir = getDir();

    boolean isDestInitialized = localName.exists();

    // The flag is reused: once the local directory is known to exist, it is reset to mean "upload
    // succeeded".
    if (isDestInitialized) {
      isDestInitialized = false;
    } else {
      throw new FtpException(messages[42] + localName.getAbsolutePath() + messages[41]);
    }

    // creates the directory
    try {
      makeDir(localName.getName());
    } catch (FtpException fe) {
    }

    setDir(localName.getName());
    File oldLocalDir = getLocalDir();
    setLocalDir(localName);

    Vector fileList = FileUtil.listFilePaths(localName);
    String destDir = getDir();

    // Empty directories are created on the server before any file transfer starts.
    Vector emptyDirectories = FileUtil.listEmptyDirectories(localName);
    navigateEntries(emptyDirectories, localName);

    // The loop makes tries + 1 attempts. For example, tries = 2 allows three attempts.
    for (int i = 0; i <= tries; i++) {
      boolean abort = interrupted();

      if (abort) {
        return;
      }

      try {
        uploadInThreads(destDir, createDirs, path, fileList, localName, numThreads);
        isDestInitialized = true;
        break;
      } catch (Exception e) {
        // Worker threads from the failed attempt are stopped before the final rethrow or the next
        // retry.
        abortUploadThreads();

        if (i >= tries) {
          throw new FtpException(e.getMessage());
        }

        try {
          // tryDelay is given in seconds. For example, 5 waits 5000 ms before the client
          // disconnects and reconnects.
          Thread.sleep(tryDelay * 1000);
        } catch (InterruptedException ie) {
        }

        disconnect();
        connect();
      }
    }

    // The original directories are restored only after a successful attempt. An interruption or a
    // final failure leaves both directories pointing at the uploaded directory.
    if (isDestInitialized) {
      setDir(oldDir);
      setLocalDir(oldLocalDir);
    }
  }
}
