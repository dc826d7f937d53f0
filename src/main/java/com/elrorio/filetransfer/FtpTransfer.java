/*
 * Adapts one Ftp client to the FileTransfer interface: most methods forward to that client and
 * rethrow its FtpException as FileTransferException. Events the client fires go to an inner
 * converter, which rebuilds them as file-transfer events and hands them to a shared listener set.
 * Some failing download and upload paths also raise error events directly before rethrowing.
 * connect() must run before machine-format listings can be chosen, because it alone records
 * whether the server supports that feature. Directory listings are pulled from the server and
 * copied into an in-memory vector of remote file records, with the client's parser swapped while
 * the machine format is converted.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ftp.Ftp;
import com.elrorio.inet.ftp.FtpChangeDirEvent;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpCreateDirEvent;
import com.elrorio.inet.ftp.FtpDeleteDirEvent;
import com.elrorio.inet.ftp.FtpDeleteFileEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The <code>FtpTransfer</code> class provides the ability for an application to
 * do an FTP transfer. The FTP file transfer allows both uploads and downloads.
 */
public class FtpTransfer implements FileTransfer {
  /**
   * The single client that holds the connection, credentials, working directories and transfer
   * settings; every delegating method reads or changes this one object.
   */
  private final Ftp ftp;
  /**
   * Copy-on-write set, so raiseEvent iterates over a snapshot and a listener may add or remove
   * listeners during dispatch without a ConcurrentModificationException. Adding the same listener
   * twice keeps one entry, so it receives each event once.
   */
  private final Set<FileTransferListener> listeners;
  /**
   * Written only by connect(); it stays false after construction and after connect(boolean), so
   * listings then use the plain or regex path.
   */
  private boolean mlsdSupported;
  /**
   * Set to true by the constructor. Machine listings still need mlsdSupported as well, so turning
   * this on cannot force them on a server that did not report support.
   */
  private boolean performMLSDListing;
  /**
   * Volatile so a listing on another thread sees the latest value written by the synchronized
   * setter. It is read only by the unmasked getDirListing when the machine format is not in use.
   */
  private volatile boolean useExtendedDirectoryListing;
  // Literals are stored XOR-encoded and decoded once at class load
  private static final String[] LITERALS = { decode(""), decode("") };

  /**
   * XORs each character with a key picked by its index modulo 5 and interns the result. For
   * example, index 7 gives 7 % 5 = 2 and key 115, and index 10 wraps back to key 9. Because XOR is
   * its own inverse, applying this twice returns the input.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 60;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Every other constructor ends here. The listener set is copied, so later changes to the
   * caller's set are not seen here. The converter registered last is what turns the client's
   * events into file-transfer events.
   */
  public FtpTransfer(String hostname, int port, String username, String password, File localDir, Set<FileTransferListener> listeners) {
    this.ftp = new Ftp(hostname, username, password, port);
    this.listeners = new CopyOnWriteArraySet<>(listeners);
    this.performMLSDListing = true;
    this.ftp.setLocalDir(localDir);
    this.ftp.addFtpListener(new FtpEventConverter());
  }

  /**
   * Uses port 21 and starts with no listeners.
   */
  public FtpTransfer(String hostname, String username, String password, File localDir) {
    this(hostname, 21, username, password, localDir, Collections.emptySet());
  }

  /**
   * Keeps the given port, uses a fixed local directory and starts with no listeners.
   */
  public FtpTransfer(String hostname, String username, String password, int port) {
    this(hostname, port, username, password, new File(""), Collections.emptySet());
  }

  /**
   * Unboxes the port, so passing null throws NullPointerException before any client is built.
   */
  public FtpTransfer(String hostname, String username, String password, Integer port) {
    this(hostname, username, password, port.intValue());
  }

  public FtpTransfer(String hostname, String username, String password) {
    this(hostname, username, password, new File(""));
  }

  /**
   * Host, username and password are blank here, so the setters must fill them in before connect().
   */
  public FtpTransfer() {
    this("", "", "");
  }

  @Override
  public FtpTransfer connect() throws FileTransferException {
    try {
      ftp.connect();
      try {
        mlsdSupported = ftp.isFeatureSupported(LITERALS[1]);
      } catch (FtpException _e) {
        mlsdSupported = false;
      }
      return this;
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  /**
   * Connects with the given encryption flag but does not query the feature, so mlsdSupported keeps
   * its earlier value.
   */
  public void connect(boolean negotiateEnc) throws FileTransferException {
    try {
      ftp.connect(negotiateEnc);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  public void login() throws FileTransferException {
    try {
      ftp.login();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setPreserveFileUploadTimestamp(boolean b) {
    ftp.setPreserveUploadTimestamp(b);
  }

  @Override
  public void setPreserveFileDownloadTimestamp(boolean b) {
    ftp.setPreserveDownloadTimestamp(b);
  }

  @Override
  public void setTimeZone(TimeZone timezone) {
    ftp.setTimezone(timezone);
  }

  /**
   * Catches every Exception, not just FtpException, so runtime failures from the command also come
   * out wrapped.
   */
  public void issueCommand(String command) throws FileTransferException {
    try {
      ftp.issueCommand(command);
    } catch (Exception e) {
      throw FileTransferException.wrap(e);
    }
  }

  public void changePassword(String oldPassword, String newPassword) throws FileTransferException {
    try {
      ftp.changePassword(oldPassword, newPassword);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void deleteDir(String dir) throws FileTransferException {
    try {
      ftp.deleteDir(dir);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void deleteDir(String dir, boolean recursive) throws FileTransferException {
    try {
      ftp.deleteDir(dir, recursive);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public boolean exists(String path) throws FileTransferException {
    try {
      getFilesize(path);
      return true;
    } catch (Exception e) {
      try {
        getFileTimestamp(path);
        return true;
      } catch (Exception e1) {
        return isDirectory(path);
      }
    }
  }

  @Override
  public void deleteFile(String remoteFile) throws FileTransferException {
    try {
      ftp.deleteFile(remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void disconnect() throws FileTransferException {
    try {
      ftp.disconnect();
    } catch (Exception e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void close() {
    try {
      disconnect();
    } catch (Exception ignore) {
    }
  }

  @Override
  public void download(OutputStream out, String remoteFile) throws FileTransferException {
    try {
      ftp.download(out, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public File download(String remoteFile) throws FileTransferException {
    // On failure, unless the transfer was interrupted, tells error listeners with the local path
    // built as local dir + separator + remote name and mode 1, which the download paths use.
    // Errors while building or raising that event are ignored, so the wrapped original is what the
    // caller sees.
    try {
      return ftp.download(remoteFile);
    } catch (FtpException e) {
      if (!ftp.interrupted()) {
        try {
          raiseErrorEvent(new FileTransferErrorEvent(this, remoteFile, ftp.getDir(), ftp.getLocalDir() + File.separator + remoteFile,
              1));
        } catch (Exception ignore) {
        }
      }
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public File download(String remoteFile, String localFile) throws FileTransferException {
    try {
      // The client takes the local path first, so the arguments are swapped here.
      return ftp.download(localFile, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void downloadDir(String remoteDir) throws FileTransferException {
    try {
      ftp.downloadDir(remoteDir);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void downloadDir(String remoteDir, int maxDepth, boolean downloadBinary) throws FileTransferException {
    try {
      ftp.downloadDir(remoteDir, maxDepth, downloadBinary);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public boolean getDebug() {
    return ftp.getDebug();
  }

  @Override
  public PrintStream getDebugStream() {
    return ftp.getDebugStream();
  }

  @Override
  public String getDir() throws FileTransferException {
    try {
      return ftp.getDir();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  /**
   * Copies each FtpFile into a FileTransferRemoteFile. The date is read through the client's
   * current parser, which is why the listing methods must swap in the right parser before calling
   * this. A ParseException on any entry drops the whole result and is rethrown wrapped.
   */
  private Vector convertFtpFiles(Enumeration ftpFiles) throws FileTransferException {
    Vector v = new Vector();
    try {
      while (ftpFiles.hasMoreElements()) {
        FtpFile ftpFile = (FtpFile) ftpFiles.nextElement();
        FileTransferRemoteFile file = new FileTransferRemoteFile();
        file.setFilename(ftpFile.getFilename());
        file.setDirectory(ftpFile.isDirectory());
        file.setLink(ftpFile.isLink());
        file.setFilesize(ftpFile.getFilesize());
        file.setLinkTarget(ftpFile.getLinkTarget());
        file.setFileDate(ftp.getFtpFileParser().getDateTime(ftpFile));
        v.addElement(file);
      }
    } catch (ParseException e) {
      throw FileTransferException.wrap(e);
    }
    return v;
  }

  public boolean getPerformMLSDListing() {
    return performMLSDListing;
  }

  public void setPerformMLSDListing(boolean performMLSDListing) {
    this.performMLSDListing = performMLSDListing;
  }

  @Override
  public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException {
    try {
      Enumeration ftpFiles = null;

      FtpFileParser original = null;
      if (mlsdSupported && performMLSDListing) {
        ftpFiles = ftp.getMachineDirListing("");
        original = ftp.getFtpFileParser();
        // The entries are fetched first and the parser is swapped only for the conversion below.
        // The swap changes parser state on the shared client.
        ftp.setFtpFileParser(new MLSDParser());
      } else {
        ftpFiles = useExtendedDirectoryListing
            ? ftp.getDirListing(LITERALS[0])
            : ftp.getDirListing();
      }
      Vector v;
      try {
        v = convertFtpFiles(ftpFiles);
      } finally {
        if (original != null) {
          ftp.setFtpFileParser(original);
        }
      }

      // Returns an enumeration over a fully built vector, so reading it needs no open connection.
      return v.elements();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public Enumeration<FileTransferRemoteFile> getDirListing(String mask) throws FileTransferException {
    try {
      Enumeration ftpFiles = null;
      FtpFileParser original = null;
      if (mlsdSupported && performMLSDListing) {
        ftpFiles = ftp.getMachineDirListing("", mask);
        original = ftp.getFtpFileParser();
        ftp.setFtpFileParser(new MLSDParser());
      } else {
        ftpFiles = ftp.getDirListingRegex(mask);
      }

      Vector v;
      try {
        v = convertFtpFiles(ftpFiles);
      } finally {
        if (original != null) {
          ftp.setFtpFileParser(original);
        }
      }

      return v.elements();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String getDirListingAsString() throws FileTransferException {
    try {
      return ftp.getDirListingAsString();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String getDirListingAsString(String mask) throws FileTransferException {
    try {
      return ftp.getDirListingRegexAsString(mask);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public boolean isDirectory(String path) throws FileTransferException {
    boolean directoryExists = false;
    String originalDir = getDir();
    try {
      setDir(path);
      directoryExists = true;
    } catch (Exception e) {
      // likely indicates not a directory
    } finally {
      // Always tries to return to the starting directory. If that fails, the error is ignored and
      // the working directory stays where the earlier step left it.
      try {
        setDir(originalDir);
      } catch (Exception e) {
        // Ignore problems returning to last known dir
      }
    }

    return directoryExists;
  }

  @Override
  public long getFilesize(String remoteFile) throws FileTransferException {
    try {
      return ftp.getFilesize(remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public Date getFileTimestamp(String remoteFile) throws FileTransferException {
    try {
      return ftp.getFileTimestamp(remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setFileTimestamp(String remoteFile, Date date) throws FileTransferException {
    try {
      ftp.setFileTimestamp(remoteFile, date);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setFileModificationTime(String remoteFile, Date date) throws FileTransferException {
    try {
      ftp.setFileModificationTime(remoteFile, date);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public boolean sameChecksum(File file, String remoteFile) throws FileTransferException {
    try {
      return ftp.checksum(file, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String getHostname() {
    return ftp.getHostname();
  }

  @Override
  public File getLocalDir() {
    return ftp.getLocalDir();
  }

  @Override
  public Enumeration getLocalDirListing() {
    return ftp.getLocalDirListing();
  }

  @Override
  public int getMode() {
    return ftp.getMode();
  }

  @Override
  public Enumeration getNameListing() throws FileTransferException {
    try {
      return ftp.getNameListing();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public Enumeration getNameListing(String mask) throws FileTransferException {
    try {
      return ftp.getNameListing(mask);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public boolean getPassive() {
    return ftp.getPassive();
  }

  @Override
  public String getPassword() {
    return ftp.getPassword();
  }

  @Override
  public int getPort() {
    return ftp.getPort();
  }

  @Override
  public long getTimeout() {
    return ftp.getTimeout();
  }

  @Override
  public String getUsername() {
    return ftp.getUsername();
  }

  @Override
  public void interrupt() {
    ftp.interrupt();
  }

  @Override
  public boolean interrupted() {
    return ftp.interrupted();
  }

  @Override
  public boolean isConnected() {
    return ftp.isConnected();
  }

  @Override
  public void makeDir(String dir) throws FileTransferException {
    try {
      ftp.makeDir(dir);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void makeDirRecursive(String directory) throws FileTransferException {
    try {
      ftp.makeDirRecursive(directory);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void mdelete(String mask) throws FileTransferException {
    try {
      ftp.mdelete(mask);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public File makeLocalDir(String dir) {
    return ftp.makeLocalDir(dir);
  }

  @Override
  public void mdownload(Enumeration files) throws FileTransferException {
    try {
      ftp.mdownload(files);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void mdownload(String mask) throws FileTransferException {
    try {
      ftp.mdownload(mask);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void mupload(Enumeration files) throws FileTransferException {
    try {
      ftp.mupload(files);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void mupload(String mask) throws FileTransferException {
    try {
      ftp.mupload(mask);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void renameFile(String oldName, String newName) throws FileTransferException {
    try {
      ftp.renameFile(oldName, newName);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void reset() {
    ftp.reset();
  }

  @Override
  public void resumeDownload(String remoteFile, long startOffset) throws FileTransferException {
    try {
      ftp.resumeDownload(remoteFile, startOffset);
    } catch (FtpException e) {
      if (!ftp.interrupted()) {
        try {
          raiseErrorEvent(new FileTransferErrorEvent(this, remoteFile, ftp.getDir(), ftp.getLocalDir() + File.separator + remoteFile,
              1));
        } catch (Exception ignore) {
        }
      }
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeDownload(String remoteFile, String localFile, long startOffset) throws FileTransferException {
    try {
      ftp.resumeDownload(localFile, remoteFile, startOffset);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeUpload(File file, long startOffset) throws FileTransferException {
    try {
      ftp.resumeUpload(file, startOffset);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeUpload(String localFile, long startOffset) throws FileTransferException {
    try {
      ftp.resumeUpload(localFile, startOffset);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setAscii() {
    try {
      ftp.setAscii();
    } catch (FtpException ignore) {
    }
  }

  @Override
  public void setAuto(boolean auto) {
    ftp.setAuto(auto);
  }

  @Override
  public void setBinary() {
    try {
      ftp.setBinary();
    } catch (FtpException ignore) {
    }
  }

  @Override
  public void setDebug(boolean debug) {
    ftp.setDebug(debug);
  }

  @Override
  public void setDebugStream(PrintStream debugStream) {
    ftp.setDebugStream(debugStream);
  }

  @Override
  public void setDir(String dir) throws FileTransferException {
    try {
      ftp.setDir(dir);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setDirUp() throws FileTransferException {
    try {
      ftp.setDirUp();
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setHostname(String hostname) {
    ftp.setHostname(hostname);
  }

  public boolean getTcpNoDelay() {
    return ftp.getTcpNoDelay();
  }

  public void setTcpNoDelay(boolean b) {
    ftp.setTcpNoDelay(b);
  }

  @Override
  public void setLocalDir(File localDir) {
    ftp.setLocalDir(localDir);
  }

  public void setErrorOnSizeCommand(boolean b) {
    ftp.setErrorOnSizeCommand(b);
  }

  public boolean getErrorOnSizeCommand() {
    return ftp.getErrorOnSizeCommand();
  }

  public void setNATAddress(String address) throws FileTransferException {
    try {
      ftp.setNATAddress(address);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void setPassive(boolean passive) {
    ftp.setPassive(passive);
  }

  @Override
  public void setPassword(String password) {
    ftp.setPassword(password);
  }

  @Override
  public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
    ftp.setProxyAuthentication(proxyUsername, proxyPassword);
  }

  @Override
  public void setProxyHost(String proxyHostname, int proxyPort) {
    ftp.setProxyHost(proxyHostname, proxyPort);
  }

  @Override
  public void setProxyType(String proxyType) {
    ftp.setProxyType(proxyType);
  }

  @Override
  public void clearProxySettings() {
    ftp.clearProxySettings();
  }

  @Override
  public void setTimeout(long timeout) {
    // Narrowed to int before it is handed on.
    ftp.setTimeout((int) timeout);
  }

  @Override
  public void setUsername(String username) {
    ftp.setUsername(username);
  }

  /**
   * This and the neighbouring synchronized accessors lock on this object, not on the client.
   */
  public synchronized void setUseEPSV(boolean useEPSV) {
    ftp.setUseEPSV(useEPSV);
  }

  public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6) {
    ftp.setAutoDetectIpv6(autoDetectIpv6);
  }

  public synchronized void setUseEPRT(boolean useEPRT) {
    ftp.setUseEPRT(useEPRT);
  }

  /**
   * Only stores the flag; it takes effect on the next unmasked listing that does not use the
   * machine format.
   */
  public synchronized void setUseExtendedDirectoryListing(boolean useExtendedDirectoryListing) {
    this.useExtendedDirectoryListing = useExtendedDirectoryListing;
  }

  public synchronized boolean getUseEPSV() {
    return ftp.getUseEPSV();
  }

  @Override
  public synchronized void setWireEncoding(String encoding) {
    ftp.setWireEncoding(encoding);
  }

  public void setConnectBeforeCommand(boolean connectBeforeCommand) {
    ftp.setConnectBeforeCommand(connectBeforeCommand);
  }

  @Override
  public synchronized String getWireEncoding() {
    return ftp.getWireEncoding();
  }

  /**
   * Unlike most methods here, this lets FtpException through without wrapping.
   */
  public String getRemoteFileChecksum(String remoteFile) throws FtpException {
    return ftp.getRemoteFileChecksum(remoteFile);
  }

  /**
   * Also throws FtpException unwrapped.
   */
  public String getLocalChecksum(File file) throws FtpException {
    return ftp.getLocalChecksum(file);
  }

  @Override
  public void upload(byte[] fileData, String remoteFile) throws FileTransferException {
    try {
      ftp.upload(fileData, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(byte[] fileData, String remoteFile, boolean preserveTimestamp) throws FileTransferException {
    try {
      ftp.upload(fileData, remoteFile, preserveTimestamp);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(File file) throws FileTransferException {
    String dirAtTimeOfFailure = null;
    try {
      dirAtTimeOfFailure = ftp.getDir();
      ftp.upload(file);
    } catch (FtpException e) {
      if (!ftp.interrupted()) {
        raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), dirAtTimeOfFailure, file.getPath(),
            0));
      }
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(File file, boolean mkdirs) throws FileTransferException {
    try {
      ftp.upload(file, mkdirs);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(String remoteFile, File file) throws FileTransferException {
    String dirAtTimeOfFailure = null;
    try {
      dirAtTimeOfFailure = ftp.getDir();
      ftp.upload(remoteFile, file);
    } catch (FtpException e) {
      if (!ftp.interrupted()) {
        raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), dirAtTimeOfFailure, file.getPath(),
            0));
      }
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(File file, String remoteFile) throws FileTransferException {
    try {
      ftp.upload(file, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(File file, String remoteFile, boolean append) throws FileTransferException {
    try {
      ftp.upload(file, remoteFile, append);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(String localFile) throws FileTransferException {
    try {
      ftp.upload(localFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(String localFile, boolean append) throws FileTransferException {
    try {
      ftp.upload(localFile, append);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(String localFile, String remoteFile) throws FileTransferException {
    try {
      ftp.upload(localFile, remoteFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void upload(String localFile, String remoteFile, boolean append) throws FileTransferException {
    try {
      ftp.upload(localFile, remoteFile, append);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String uploadUnique(String localFile) throws FileTransferException {
    try {
      return ftp.uploadUnique(localFile);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String uploadUnique(File file) throws FileTransferException {
    try {
      return ftp.uploadUnique(file);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public String uploadUnique(InputStream in, String suffix) throws FileTransferException {
    try {
      return ftp.uploadUnique(in, suffix);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void uploadDir(File dir) throws FileTransferException {
    try {
      ftp.uploadDir(dir);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void uploadDir(File dir, String replace) throws FileTransferException {
    try {
      ftp.uploadDir(dir, replace);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void uploadDir(File dir, int maxDepth, boolean uploadBinary, String regex) throws FileTransferException {
    uploadDir(dir, maxDepth, 0, uploadBinary, regex);
  }

  public void uploadDir(File dir, int maxDepth, int mode, boolean uploadBinary, String regex) throws FileTransferException {
    try {
      ftp.uploadDir(dir, maxDepth, mode, uploadBinary, regex);

    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void addFileTransferListener(FileTransferListener listener) {
    Checks.checkNotNull(listener);
    listeners.add(listener);
  }

  @Override
  public void removeFileTransferListener(FileTransferListener listener) {
    listeners.remove(listener);
  }

  @Override
  public InputStream getInputStream(String remoteFile, long startOffset) throws FileTransferException {
    try {
      return ftp.getInputStream(remoteFile, startOffset);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public Object getImplementation() {
    return ftp;
  }

  @Override
  public OutputStream getOutputStream(String remoteFile, long startOffset) throws FileTransferException {
    try {
      // A positive offset opens the stream in append mode; an offset of 0 starts a fresh write.
      return ftp.getOutputStream(remoteFile, startOffset, startOffset > 0);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public FileTransfer copy() {
    FtpTransfer copy = new FtpTransfer(ftp.getHostname(), ftp.getPort(), ftp.getUsername(), ftp.getPassword(), ftp.getLocalDir(), listeners);
    copy.setDebugStream(getDebugStream());
    copy.setDebug(getDebug());
    return copy;
  }

  @Override
  public void setBlockTransferSize(int size) {
    ftp.setBlockTransferSize(size);
  }

  @Override
  public int getBlockTransferSize() {
    return ftp.getBlockTransferSize();
  }

  public void setCompression(boolean compress) {
    ftp.setCompression(compress);
  }

  @Override
  public void setPort(int port) {
    ftp.setPort(port);
  }

  public boolean isFeatureSupported(String feature) throws FileTransferException {
    try {
      return ftp.isFeatureSupported(feature);
    } catch (Exception e) {
      throw FileTransferException.wrap(e);
    }
  }

  public void checksum(File file, String remoteFile) throws FileTransferException {
    try {
      ftp.checksum(file, remoteFile);
    } catch (Exception e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void abortDownloadThreads() {
    ftp.abortDownloadThreads();
  }

  @Override
  public void abortDownloadThread(String filename) {
    ftp.abortDownloadThread(filename);
  }

  @Override
  public void abortUploadThread(String filename) {
    ftp.abortUploadThread(filename);
  }

  @Override
  public void abortUploadThreads() {
    ftp.abortUploadThreads();
  }

  @Override
  public void downloadDir(String dir, int maxDepth, boolean downloadBinary, int mode) throws FileTransferException {
    try {
      ftp.downloadDir(dir, maxDepth, downloadBinary, mode);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public Vector<FileTransferRemoteFile> getRemoteFileList(String remDir) throws FileTransferException {
    // Runs a recursive listing operation against this transfer and copies the files it collected
    // into a new Vector.
    return new Vector<FileTransferRemoteFile>(new RecursiveFileListOperation(remDir, "").applyTo(this).files());
  }

  @Override
  public int getRecursiveDirectoryFileCount(String remDir) {
    return ftp.getRecursiveDirectoryFileCount(remDir);
  }

  @Override
  public long getRecursiveDirectorySize(String dir) {
    return ftp.getRecursiveDirectorySize(dir);
  }

  @Override
  public void uploadDir(File dir, int maxDepth, boolean uploadBinary, String remoteDirectory, int directoryT) throws FileTransferException {
    try {
      ftp.uploadDir(dir, maxDepth, uploadBinary, remoteDirectory, directoryT);
    } catch (FtpException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeUpload(File file, String remoteFile, long startOffset) throws FileTransferException {
    try {
      ftp.resumeUpload(file, remoteFile, startOffset);
    } catch (FtpException e) {
      if (!ftp.interrupted()) {
        // Same error-event pattern as the download paths, but with mode 0 and the local file's own
        // path. Failures while raising it are ignored.
        try {
          raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), ftp.getDir(), file.getPath(),
              0));
        } catch (Exception ignore) {
        }
      }
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeDownload(OutputStream os, String remoteFile, long startOffset) throws FileTransferException {
    // Opens a server stream positioned at startOffset and copies it into the caller's stream. Only
    // the input is closed here; os stays open for the caller.
    try (InputStream in = ftp.getInputStream(remoteFile, startOffset)) {
      IoHelper.copy(in, os);
    } catch (FtpException | IOException e) {
      throw FileTransferException.wrap(e);
    }
  }

  @Override
  public void resumeUpload(InputStream fis, long nextIndex, String remoteFile, long startOffset) throws FileTransferException {
    // nextIndex is passed on as the size, and startOffset only decides append mode: any value
    // above 0 appends. For example, startOffset 500 gives append = true, and the data is written
    // wherever the server appends.
    upload(fis, nextIndex, remoteFile, startOffset > 0);
  }

  @Override
  public void upload(InputStream inputStream, long size, String remoteFile, boolean append) throws FileTransferException {
    // Closing the output stream through try-with-resources finishes the remote write. The caller's
    // input stream is not closed.
    try (OutputStream out = ftp.getOutputStream(remoteFile, size, append)) {
      IoHelper.copy(inputStream, out);
    } catch (FtpException | IOException e) {
      throw FileTransferException.wrap(e);
    }
  }

  /**
   * Dispatch goes through event.accept, so each event type picks the listener method it needs. A
   * listener that throws stops delivery to the listeners after it.
   */
  protected void raiseEvent(FileTransferEvent event) {
    for (FileTransferListener l : listeners) {
      event.accept(l);
    }
  }

  /**
   * Only listeners that also implement FileTransferErrorListener get error events; all others are
   * skipped.
   */
  protected void raiseErrorEvent(FileTransferErrorEvent event) {
    for (FileTransferListener listener : listeners) {
      if (listener instanceof FileTransferErrorListener) {
        ((FileTransferErrorListener) listener).error(event);
      }
    }
  }

  /**
   * Registered on the client by the constructor. Each callback rebuilds the client event with this
   * FtpTransfer as the source. Connection-lost and listing events are dropped and never reach
   * listeners.
   */
  protected class FtpEventConverter implements FtpErrorListener {

    @Override
    public void changeDir(FtpChangeDirEvent event) {
      raiseEvent(new FileTransferChangeDirEvent(FtpTransfer.this, event.getDirectory()));
    }

    @Override
    public void deleteFile(FtpDeleteFileEvent event) {
      raiseEvent(new FileTransferDeleteFileEvent(FtpTransfer.this, event.getFile(), event.getPath()));
    }

    @Override
    public void deleteDir(FtpDeleteDirEvent event) {
      raiseEvent(new FileTransferDeleteDirEvent(FtpTransfer.this, event.getDirectory(), event.getPath()));
    }

    @Override
    public void renameFile(FtpRenameFileEvent event) {
      raiseEvent(new FileTransferRenameFileEvent(FtpTransfer.this, event.getOldName(), event.getNewName(), event.getPath()));
    }

    @Override
    public void createDir(FtpCreateDirEvent event) {
      raiseEvent(new FileTransferCreateDirEvent(FtpTransfer.this, event.getDirectory(), event.getPath()));
    }

    @Override
    public void commandSent(FtpCommandEvent event) {
      raiseEvent(new FileTransferCommandEvent(FtpTransfer.this, event.getCommand()));
    }

    @Override
    public void connected(FtpConnectedEvent event) {
      raiseEvent(new FileTransferConnectedEvent(FtpTransfer.this, event.getHostname()));
    }

    @Override
    public void connectionLost(FtpConnectionLostEvent event) {}

    @Override
    public void disconnected(FtpDisconnectedEvent event) {
      raiseEvent(new FileTransferDisconnectedEvent(FtpTransfer.this, event.getHostname()));
    }

    @Override
    public void download(FtpDownloadEvent event) {
      // The trailing false is a fixed flag; this converter never sets it to true.
      raiseEvent(new FileTransferDownloadEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), event
          .getSize(), event.getTime(), false));
    }

    @Override
    public void listing(FtpListingEvent event) {}

    @Override
    public void progress(FtpProgressEvent event) {
      raiseEvent(new FileTransferProgressEvent(FtpTransfer.this, event.getFilename(), event.getAbsolutePath(), event.getLocalFilePath(),
          event.getMode(), event.getBytes(), event.getReadBytes(), event.getTotalBytes()));
    }

    @Override
    public void responseReceived(FtpResponseEvent event) {
      raiseEvent(new FileTransferResponseEvent(FtpTransfer.this, event.getResponse()));
    }

    @Override
    public void upload(FtpUploadEvent event) {
      raiseEvent(new FileTransferUploadEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), event.getSize(),
          event.getTime()));
    }

    @Override
    public void error(FtpErrorEvent event) {
      // Any nonzero mode from the client becomes 1 and zero stays 0, matching the values the
      // direct error paths in this class use.
      raiseErrorEvent(new FileTransferErrorEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(),
          event.getMode() == 0L ? 0 : 1));
    }

  }
}
