/*
 * Wraps an FtpImplementation and hands it almost every setting and command, then adds local-file
 * work on top: single transfers, resumable transfers, pattern-based batch operations, recursive
 * directory transfers with retries, and CRC checksum checks against a server command. Single
 * transfers set the implementation's target path and file for the length of the call. When
 * timestamps are preserved, they reconnect and return to the saved remote directory if the link
 * has dropped. Directory transfers change the remote current directory and the localDir field and
 * restore both afterwards. With threadMode above 1, a directory transfer flattens its files into
 * one list and deals them across FtpDownloadItem or FtpUploadItem threads, each with its own Ftp
 * connection, then polls until each thread disconnects. Because the remote directory and localDir
 * are shared state, most public methods are synchronized on the instance.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.FileEnumerator;
import com.elrorio.util.FileUtil;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.DefaultPatternResolver;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class Ftp implements AutoCloseable {
	/**
	 * Table of message and command texts, filled once by the static initializer through
	 * decodeString. Its entries are used by index for debug lines, exception messages, the
	 * temp-file suffix, the RandomAccessFile mode and the checksum feature and command.
	 */
	private static final String[] decodedStrings;
	/**
	 * Transfer mode values passed to the implementation's setTransferMode and compared with
	 * getMode by the worker threads after they connect.
	 */
	public static final int AUTO = 0;
	public static final int ASCII = 1;
	public static final int BINARY = 2;
	/**
	 * Set in the static initializer. Remote and local directory names equal to it are treated as
	 * special entries: they are skipped when recursing, and no local folder is made for them.
	 */
	public static final String UP_DIR;
	/**
	 * Passed as the listing argument when the caller gives no attributes, and used by initLocalDir
	 * as the relative path it canonicalizes into the working directory.
	 */
	public static final String CURRENT_DIR = "";
	/**
	 * Shared resolver that createNameFilter uses to turn a non-empty pattern into a PathFilter for
	 * the regex and glob batch methods.
	 */
	private static final PatternResolver patternFactory;

	/**
	 * Stays null until getLocalDir first resolves it. Directory transfers swap it for subfolders
	 * and put the old value back when they finish.
	 */
	private File localDir;

	/**
	 * Held only here; worker connections copy it through getFtpFileParser.
	 */
	private FtpFileParser fileParser;
	private FtpImplementation implementation;

	/**
	 * Worker threads of the latest threaded download, rebuilt by every scheduleDownloads call;
	 * abortDownloadThreads cancels each of them.
	 */
	private Vector downloadItems = new Vector();
	/**
	 * Maps each remote path scheduled by the latest threaded download to the thread that owns it,
	 * so abortDownloadThread can interrupt one transfer without touching the others.
	 */
	private HashMap<String, FtpDownloadItem> downloadItemsByPath = new HashMap<>();
	/**
	 * Upload counterparts of the download collections, rebuilt by scheduleUploads and keyed by
	 * local file path.
	 */
	private Vector uploadItems = new Vector();
	private HashMap<String, FtpUploadItem> uploadItemsByPath = new HashMap<>();

	/**
	 * When FtpEvent.controlFlag is zero, an invalid EnvironmentCheck stops construction with a
	 * RuntimeException carrying its message. Otherwise the implementation is stored and handed a
	 * back reference through setFtp before any delegating method can run.
	 */
	public Ftp(FtpImplementation implementation) {
		EnvironmentCheck envCheck = new EnvironmentCheck();
		if (0 == FtpEvent.controlFlag) {
			if (!envCheck.isValid()) {
				throw new RuntimeException(envCheck.getMessage());
			}

			this.implementation = implementation;
			this.implementation.setFtp(this);
		}
	}

	/**
	 * Uses an FtpBaseImplementation, as do all the convenience constructors that take no
	 * implementation.
	 */
	public Ftp() {
		this(new FtpBaseImplementation());
	}

	/**
	 * The base constructor runs first, so the implementation is linked before host, user and
	 * password are applied to it.
	 */
	public Ftp(String hostname, String username, String password, FtpImplementation implementation) {
		this(implementation);

		this.implementation.setHost(hostname);
		this.implementation.setUser(username);
		this.implementation.setPassword(password);
	}

	public Ftp(String hostname, String username, String password, int port, FtpImplementation implementation) {
		this(hostname, username, password, implementation);

		this.implementation.setPort(port);
	}

	/**
	 * The local directory is stored directly, with none of the existence checks setLocalDir makes;
	 * a null value still falls back to the working directory on the first getLocalDir call.
	 */
	public Ftp(String hostname, String username, String password, File localDir, FtpImplementation implementation) {
		this(hostname, username, password, implementation);

		this.localDir = localDir;
	}

	public Ftp(String hostname, String username, String password) {
		this(hostname, username, password, new FtpBaseImplementation());
	}

	/**
	 * The account is set through setAccount after the three credentials.
	 */
	public Ftp(String hostname, String username, String password, String account) {
		this(hostname, username, password, new FtpBaseImplementation());

		this.setAccount(account);
	}

	public Ftp(String hostname, String username, String password, int port) {
		this(hostname, username, password, port, new FtpBaseImplementation());
	}

	public Ftp(String hostname, String username, String password, File localDir) {
		this(hostname, username, password, localDir, new FtpBaseImplementation());
	}

	public synchronized void setTimezone(TimeZone timezone) {
		this.implementation.setTimezone(timezone);
	}

	public synchronized TimeZone getTimeZone() {
		return this.implementation.getTimeZone();
	}

	public synchronized void setPreserveDownloadTimestamp(boolean preserveDownloadTimestamp) {
		this.implementation.setPreserveDownloadTimestamp(preserveDownloadTimestamp);
	}

	public synchronized boolean getPreserveDownloadTimestamp() {
		return this.implementation.getPreserveDownloadTimestamp();
	}

	public synchronized boolean getPreserveUploadTimestamp() {
		return this.implementation.getPreserveUploadTimestamp();
	}

	public synchronized void setPreserveUploadTimestamp(boolean preserveUploadTimestamp) {
		this.implementation.setPreserveUploadTimestamp(preserveUploadTimestamp);
	}

	public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6) {
		this.implementation.setAutoDetectIpv6(autoDetectIpv6);
	}

	public synchronized boolean getAutoDetectIpv6() {
		return this.implementation.getAutoDetectIpv6();
	}

	public void setProxyAuthentication(String username, String password) {
		this.implementation.setProxyAuthentication(username, password);
	}

	public void setProxyHost(String hostname, int port) {
		this.implementation.setProxyHost(hostname, port);
	}

	public void setProxyType(String type) {
		this.implementation.setProxyType(type);
	}

	public void clearProxySettings() {
		this.implementation.clearProxySettings();
	}

	public synchronized void setAscii() throws FtpException {
		this.implementation.setTransferMode(ASCII);
	}

	public synchronized void setAuto(boolean auto) {
		this.implementation.setAuto(auto);
	}

	public synchronized void setBinary() throws FtpException {
		this.implementation.setTransferMode(BINARY);
	}

	public synchronized void setBlockTransferSize(int size) {
		this.implementation.setBlockTransferSize(size);
	}

	public synchronized int getBlockTransferSize() {
		return this.implementation.getBlockTransferSize();
	}

	public synchronized void setCharacterEncoding(String encoding) {
		this.implementation.setEncoding(encoding);
	}

	public synchronized String getCharacterEncoding() {
		return this.implementation.getEncoding();
	}

	public synchronized void setConnectBeforeCommand(boolean connectBeforeCommand) {
		this.implementation.setConnectBeforeCommand(connectBeforeCommand);
	}

	public synchronized boolean getConnectBeforeCommand() {
		return this.implementation.getConnectBeforeCommand();
	}

	public synchronized boolean isConnected() {
		return this.implementation.isConnected();
	}

	/**
	 * Sets start and end to the same value, giving a one-port range. Exceptions are only printed
	 * to standard error, so if the start is refused, the end is left as it was.
	 */
	public void setDataPort(int dataPort) {
		try {
			this.implementation.setDataPortStart(dataPort);
			this.implementation.setDataPortEnd(dataPort);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	public int getDataPort() {
		return this.implementation.getDataPort();
	}

	public synchronized int getDataPortEnd() {
		return this.implementation.getDataPortEnd();
	}

	public synchronized void setDataPortRange(int dataPortStart, int dataPortEnd) {
		this.implementation.setDataPortEnd(dataPortEnd);
		this.implementation.setDataPortStart(dataPortStart);
	}

	public synchronized int getDataPortStart() {
		return this.implementation.getDataPortStart();
	}

	public synchronized void setDebug(boolean debug) {
		this.implementation.setDebug(debug);
	}

	public synchronized boolean getDebug() {
		return this.implementation.getDebug();
	}

	public synchronized void setDebugStream(PrintStream debugStream) {
		this.implementation.setDebugStream(debugStream);
	}

	public synchronized PrintStream getDebugStream() {
		return this.implementation.getDebugStream();
	}

	public synchronized void setDir(String dir) throws FtpException {
		this.implementation.setDir(dir);
	}

	public synchronized String getDir() throws FtpException {
		return this.implementation.getDir();
	}

	/**
	 * Passes the attribute string to the server listing unchanged and returns an Enumeration over
	 * the Vector the implementation builds.
	 */
	public synchronized Enumeration getDirListing(String attrs) throws FtpException {
		return this.implementation.getDirListing(attrs).elements();
	}

	public synchronized Enumeration getDirListing() throws FtpException {
		return this.getDirListing(CURRENT_DIR);
	}

	public synchronized String getDirListingAsString(String attrs) throws FtpException {
		return this.implementation.getDirListingAsString(attrs);
	}

	public synchronized String getDirListingAsString() throws FtpException {
		return this.getDirListingAsString(CURRENT_DIR);
	}

	/**
	 * Filters the current remote directory's listing by file name. An empty pattern gives the
	 * accept-all filter, and a pattern the resolver cannot parse surfaces as an FtpException. The
	 * result is a separate Vector, so later changes on the server do not affect it.
	 */
	public synchronized Enumeration getDirListingRegex(String regex) throws FtpException {
		int n = FtpEvent.controlFlag;
		PathFilter nameFilter = this.createNameFilter(regex);

		Vector result = new Vector();
		Enumeration dirList = this.implementation.getDirListing(CURRENT_DIR).elements();
		while (dirList.hasMoreElements()) {
			// With FtpEvent.controlFlag non-zero, the raw listing is returned without filtering.
			if (0 != n) {
				return dirList;
			}
			FtpFile file = (FtpFile) dirList.nextElement();
			boolean matches = nameFilter.accepts(file.getFilename());
			if (0 == n && matches) {
				result.add(file);
			}
			if (0 != n) {
				break;
			}
		}

		return result.elements();
	}

	/**
	 * Joins the filtered entries' toString values, each followed by the separator held in
	 * decodedStrings[21], the last entry included.
	 */
	public synchronized String getDirListingRegexAsString(String regex) throws FtpException {
		int n = FtpEvent.controlFlag;

		StringBuilder result = new StringBuilder();
		Enumeration dirList = this.getDirListingRegex(regex);

		while (dirList.hasMoreElements()) {
			result.append(((FtpFile) dirList.nextElement()).toString()).append(decodedStrings[21]);
			if (0 != n) {
				break;
			}
			if (0 == n) {
				continue;
			}

			break;
		}

		return result.toString();
	}

	public synchronized void setDirUp() throws FtpException {
		this.implementation.dirUp();
	}

	public void setErrorOnSizeCommand(boolean errorOnSizeCommand) {
		this.implementation.setErrorOnSizeCommand(errorOnSizeCommand);
	}

	public boolean getErrorOnSizeCommand() {
		return this.implementation.getErrorOnSizeCommand();
	}

	public boolean isFeatureSupported(String feature) throws FtpException {
		return this.implementation.isFeatureSupported(feature);
	}

	public Enumeration getFeatures() throws FtpException {
		return this.implementation.getFeatures().elements();
	}

	public synchronized void setFileTimestamp(String filenameOrPath, Date date) throws FtpException {
		this.implementation.setFileModificationTime(filenameOrPath, date);
	}

	public synchronized Date getFileTimestamp(String filenameOrPath) throws FtpException {
		return this.implementation.getFileTimeStamp(filenameOrPath);
	}

	public synchronized void setFileCreationTime(String filenameOrPath, Date date) throws FtpException {
		this.implementation.setFileCreationTime(filenameOrPath, date);
	}

	public synchronized void setFileModificationTime(String filenameOrPath, Date date) throws FtpException {
		this.implementation.setFileModificationTime(filenameOrPath, date);
	}

	public synchronized long getFilesize(String filenameOrPath) throws FtpException {
		return this.implementation.getFileSize(filenameOrPath);
	}

	public synchronized void setFtpFileParser(FtpFileParser parser) {
		this.fileParser = parser;
	}

	public FtpFileParser getFtpFileParser() {
		return this.fileParser;
	}

	public synchronized void setHostname(String hostname) {
		this.implementation.setHost(hostname);
	}

	public synchronized void setAccount(String accountInfo) {
		this.implementation.setAccount(accountInfo);
	}

	public synchronized String getAccount() {
		return implementation.getAccount();
	}

	public synchronized String getHostname() {
		return this.implementation.getHost();
	}

	/**
	 * The stream starts at the given byte offset in the remote file; the implementation decides
	 * what an offset past the end yields.
	 */
	public synchronized InputStream getInputStream(String filenameOrPath, long startPosition) throws FtpException {
		return this.implementation.getInputStream(filenameOrPath, startPosition);
	}

	public synchronized void setLinger(int linger) {
		this.implementation.setLinger(linger);
	}

	public synchronized int getLinger() {
		return this.implementation.getLinger();
	}

	/**
	 * The directory must already exist and be a directory; it is never created here, and a bad
	 * value throws IllegalArgumentException naming the path. A null argument fails with a
	 * NullPointerException from exists().
	 */
	public synchronized void setLocalDir(File localDir) {
		boolean isLocalDirValid = localDir.exists();
		if (0 == FtpEvent.controlFlag) {
			isLocalDirValid = isLocalDirValid && localDir.isDirectory();
		}
		if (isLocalDirValid) {
			this.localDir = localDir;
		} else {
			throw new IllegalArgumentException(decodedStrings[20] + localDir.toString());
		}
	}

	/**
	 * The first call with no directory set resolves it through initLocalDir to the canonical
	 * working directory, so callers never get null back on that path.
	 */
	public synchronized File getLocalDir() {
		File result = this.localDir;
		if (0 == FtpEvent.controlFlag) {
			if (result == null) {
				this.initLocalDir();
			}
			result = this.localDir;
		}
		return result;
	}

	/**
	 * Enumerates the entries of the local directory; uploadDir casts each element to File and
	 * handles files and folders differently.
	 */
	public synchronized Enumeration getLocalDirListing() {
		return new FileEnumerator(this.getLocalDir().toString(), "", false, true, false);
	}

	public Enumeration getMachineDirListing(String attrs) throws FtpException {
		return this.implementation.getMachineDirListing(attrs).elements();
	}

	public Enumeration getMachineDirListing(String filenameOrPath, String attrs) throws FtpException {
		return this.implementation.getMachineDirListing(filenameOrPath, attrs).elements();
	}

	public FtpFile getMachineFileListing(String filenameOrPath) throws FtpException {
		return this.implementation.getMachineFileListing(filenameOrPath);
	}

	public synchronized int getMode() {
		return this.implementation.getTransferMode();
	}

	public synchronized Enumeration getNameListing(String attrs) throws FtpException {
		return this.implementation.getNameListing(attrs).elements();
	}

	public synchronized Enumeration getNameListing() throws FtpException {
		return this.getNameListing("");
	}

	/**
	 * The create flag and size reach the implementation in the opposite order from this method's
	 * parameters.
	 */
	public synchronized OutputStream getOutputStream(String filenameOrPath, long size, boolean create)
			throws FtpException {
		return this.implementation.getOutputStream(filenameOrPath, create, size);
	}

	public synchronized void setCompression(boolean compression) {
		this.implementation.setCompression(compression);
	}

	public synchronized boolean getCompression() {
		return this.implementation.getCompression();
	}

	public void setNATAddress(String NATAddress) throws FtpException {
		this.implementation.setNATAddress(NATAddress);
	}

	public String getNATAddress() {
		return this.implementation.getNATAddress();
	}

	public synchronized void setPassive(boolean passive) {
		this.implementation.setPassive(passive);
	}

	public synchronized boolean getPassive() {
		return this.implementation.isPassive();
	}

	public synchronized void setPassword(String password) {
		this.implementation.setPassword(password);
	}

	public synchronized String getPassword() {
		return this.implementation.getPassword();
	}

	public synchronized void setPort(int port) {
		this.implementation.setPort(port);
	}

	public synchronized int getPort() {
		return this.implementation.getPort();
	}

	public void setPortAddress(String portAddress) {
		this.implementation.setPortAddress(portAddress);
	}

	public String getPortAddress() {
		return this.implementation.getPortAddress();
	}

	public synchronized int getResponseCode() {
		return this.implementation.getResponseCode();
	}

	public synchronized String getSystemType() throws FtpException {
		return this.implementation.getSystemType();
	}

	public synchronized void setSendBufferSize(int sendBufferSize) {
		this.implementation.setSendBufferSize(sendBufferSize);
	}

	public synchronized void setReceiveBufferSize(int receiveBufferSize) {
		this.implementation.setReceiveBufferSize(receiveBufferSize);
	}

	public synchronized void setTimeout(int timeout) {
		this.implementation.setTimeout(timeout);
	}

	public synchronized int getTimeout() {
		return this.implementation.getTimeout();
	}

	public synchronized void setKeepAlive(boolean keepAlive) {
		this.implementation.setKeepAlive(keepAlive);
	}

	public synchronized boolean getKeepAlive() {
		return this.implementation.getKeepAlive();
	}

	public boolean getTcpNoDelay() {
		return this.implementation.getTcpNoDelay();
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.implementation.setTcpNoDelay(tcpNoDelay);
	}

	public synchronized void setUsername(String username) {
		this.implementation.setUser(username);
	}

	public synchronized void setUseEPSV(boolean useEPSV) {
		this.implementation.setUseEPSV(useEPSV);
	}

	public synchronized boolean getUseEPRT() {
		return this.implementation.getUseEPRT();
	}

	public synchronized void setUseEPRT(boolean useEPRT) {
		this.implementation.setUseEPRT(useEPRT);
	}

	public synchronized boolean getUseEPSV() {
		return this.implementation.getUseEPSV();
	}

	public synchronized String getUsername() {
		return this.implementation.getUser();
	}

	public synchronized void setWireEncoding(String encoding) {
		this.implementation.setWireEncoding(encoding);
	}

	public synchronized String getWireEncoding() {
		return this.implementation.getWireEncoding();
	}

	public synchronized void addFtpListener(FtpListener listener) {
		this.implementation.addListener(listener);
	}

	public synchronized void changePassword(String oldPassword, String newPassword) throws FtpException {
		this.implementation.changePassword(oldPassword, newPassword);
	}

	/**
	 * Opens the local file, compares its CRC with the server's checksum for remoteFile, and closes
	 * the stream whatever happens. A failure while closing after an earlier error is attached to
	 * that error as suppressed. IOExceptions, including a missing local file, are rethrown as
	 * FtpException.
	 */
	public synchronized boolean checksum(File file, String remoteFile) throws FtpException {
		try {
			InputStream in = Files.newInputStream(file.toPath());
			Throwable throwable = null;

			boolean verified;
			try {
				verified = this.verifyChecksum(in, remoteFile);
			} catch (Throwable throwable2) {
				throwable = throwable2;
				throw throwable2;
			} finally {
				if (null != in) {
					if (null != throwable) {
						try {
							in.close();
						} catch (Throwable throwable2) {
							throwable.addSuppressed(throwable2);
						}
					} else {
						in.close();
					}
				}
			}

			return verified;
		} catch (IOException e1) {
			throw new FtpException(e1.getMessage(), e1);
		}
	}

	/**
	 * Checks an in-memory copy against the server checksum; the byte array is read through its
	 * stream and is not changed.
	 */
	public synchronized boolean checksum(byte[] data, String remoteFile) throws FtpException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		return this.verifyChecksum(in, remoteFile);
	}

	/**
	 * Returns this so setup and connect can be chained.
	 */
	public synchronized Ftp connect() throws FtpException {
		this.implementation.connect();
		return this;
	}

	public synchronized Ftp connect(boolean forceLogin) throws FtpException {
		this.implementation.connect(forceLogin);
		return this;
	}

	public synchronized void deleteDir(String dir, boolean recursive) throws FtpException {
		this.implementation.deleteDir(dir, recursive);
	}

	public synchronized void deleteDir(String dir) throws FtpException {
		this.deleteDir(dir, false);
	}

	public synchronized void deleteFile(String filename) throws FtpException {
		this.implementation.deleteFile(filename);
	}

	public synchronized void disconnect() {
		this.implementation.disconnect();
	}

	/**
	 * Lets an Ftp be used in try-with-resources; closing only disconnects and leaves every setting
	 * in place.
	 */
	@Override
	public void close() {
		this.disconnect();
	}

	/**
	 * The remote name is recorded as the target file for the length of the transfer and cleared in
	 * finally, even when the transfer fails. The transfer starts at offset 0, and the caller's
	 * stream is left open.
	 */
	public synchronized void download(OutputStream out, String filename) throws FtpException {
		this.implementation.setTargetFile(filename);
		try {
			this.implementation.download(out, filename, 0L);
		} finally {
			this.implementation.setTargetFile(null);
		}
	}

	/**
	 * Resolves localFile against getLocalDir, creates any missing parent folders, and opens the
	 * file, which truncates an existing one. The absolute local path is then recorded as the
	 * target path for the transfer.
	 */
	public synchronized File download(String localFile, String remoteFile) throws FtpException {
		int n = FtpEvent.controlFlag;

		File local = new File(this.getLocalDir(), localFile);
		FtpException exception = null;
		this.makeParentDirs(local);
		OutputStream out = openOutputStream(local);
		this.implementation.setTargetPath(local.getAbsolutePath());

		String currentDir;
		try {
			// The remote directory is read before the transfer so that a reconnect in the finally
			// block can return to it. If it cannot be read, the fallback is used and the error is
			// dropped.
			currentDir = getDir();
		} catch (Exception ignored) {
			currentDir = "";
		}

		try {
			this.download(out, remoteFile);
		} catch (FtpException e) {
			exception = e;
			throw e;
		} finally {
			this.implementation.setTargetPath(null);
			closeOutputStream(out);
			if (0 == n && null == exception) {
				boolean isPreserveDownloadTimestamp = this.getPreserveDownloadTimestamp();
				// Timestamps are copied only after a successful, uninterrupted transfer. If the
				// connection dropped during the transfer, it is reopened, reset and moved back to
				// the saved directory before the server is asked for the time. An error from that
				// query propagates even though the file arrived.
				if (isPreserveDownloadTimestamp && !this.implementation.interrupted()) {
					if (!this.implementation.isConnected()) {
						this.implementation.connect();
						this.implementation.reset();
						this.implementation.setDir(currentDir);
					}
					// setLastModified returns false when the file system refuses the change; each
					// outcome writes its own debug line.
					boolean timestampSet = local.setLastModified(this.getFileTimestamp(remoteFile).getTime());
					if (timestampSet) {
						if (this.implementation.getDebug()) {
							this.implementation
									.getDebugStream().println(decodedStrings[16]
											+ local.getAbsolutePath() + decodedStrings[13]
											+ new Date(local.lastModified()) + "");
						}
					} else if (this.implementation.getDebug()) {
						this.implementation.getDebugStream()
								.println(decodedStrings[16] + local.getAbsolutePath() + decodedStrings[15]);
					}
				}
			}

			// an empty file left by a failed download is removed
			if (exception != null && local.length() == 0L) {
				local.delete();
			}
		}

		return local;
	}

	public synchronized File download(String filename) throws FtpException {
		return this.download(filename, filename);
	}

	/**
	 * Sequential recursive download into a local folder named after the last segment of dir. Every
	 * listed name is checked with checkLocalPath before use, so a remote name cannot write outside
	 * the local directory. Subdirectories are downloaded by recursion, with the special entries
	 * skipped.
	 */
	public synchronized void downloadDir(String dir) throws FtpException {
		int n = FtpEvent.controlFlag;
		// The previous remote directory is saved before the change. If setDir(dir) itself fails,
		// the exception leaves before the try block and nothing needs restoring.
		String oldCurrentDir = this.getDir();
		this.setDir(dir);
		File oldLocalDir = this.getLocalDir();
		try {
			// After trimming and dropping one trailing separator, lastPathSegment keeps only the
			// text after the last separator, so a multi-segment dir still produces a single local
			// folder.
			String localDirStr = lastPathSegment(dir);

			if (!(localDirStr.equals(UP_DIR))) {
				checkLocalPath(this.getLocalDir(), localDirStr);
				this.setLocalDir(this.makeLocalDir(localDirStr));
			}

			Enumeration dirList = this.getDirListing();
			while (dirList.hasMoreElements()) {
				// An interrupt stops the loop between entries, and the finally block still
				// restores both directories.
				if (this.implementation.interrupted()) {
					break;
				}

				FtpFile remoteFile = (FtpFile) dirList.nextElement();

				if (!remoteFile.isDirectory()) {
					checkLocalPath(this.getLocalDir(), remoteFile.getFilename());
					this.download(remoteFile.getFilename());
				} else if (!isCurrentOrParentEntry(remoteFile)) {
					checkLocalPath(this.getLocalDir(), remoteFile.getFilename());
					this.downloadDir(remoteFile.getFilename());
				}
				if (0 != n) {
					break;
				}
			}
		} finally {
			// Both directories are restored before the timestamp is read, so the relative dir
			// given by the caller is resolved from the original remote directory again.
			this.setDir(oldCurrentDir);
			this.setLocalDir(oldLocalDir);
			// The folder that receives the timestamp is the old local directory joined with dir
			// exactly as passed.
			String localPath = oldLocalDir + File.separator + dir;
			try {
				// Timestamp errors here are only written to the debug stream, so they never hide
				// the outcome of the download itself.
				if (!this.interrupted() && this.getPreserveDownloadTimestamp()) {
					try {
						if (!this.isConnected()) {
							this.connect();
							this.reset();
						}
						File localDirFile = new File(localPath);
						localDirFile.setLastModified(this.getFileTimestamp(dir).getTime());
						if (this.implementation.getDebug()) {
							this.implementation
									.getDebugStream()
									.println(decodedStrings[2]
											+ localDirFile.getAbsolutePath() + decodedStrings[5]);
						}
					} catch (FtpException e) {
						if (this.implementation.getDebug()) {
							this.implementation
									.getDebugStream()
									.println(decodedStrings[2]
											+ localPath + decodedStrings[3]);
						}
					}
				}
			} catch (Exception exception) {
				if (this.implementation.getDebug()) {
					this.implementation
							.getDebugStream()
							.println(decodedStrings[4]
									+ localPath + decodedStrings[3]);
				}
			}
		}
	}

	/**
	 * Retry overloads that pass a retry delay of zero seconds.
	 */
	public synchronized void downloadDir(String dir, int maxRetries, boolean checkChecksum) throws FtpException {
		this.downloadDir(dir, maxRetries, 0, checkChecksum);
	}

	public void downloadDir(String dir, int maxRetries, boolean checkChecksum, int threadMode) throws FtpException {
		this.downloadDir(dir, maxRetries, 0, checkChecksum, threadMode);
	}

	/**
	 * threadMode 0 or 1 falls back to the sequential retry version, and a negative value is
	 * rejected. A larger value splits the flattened file list across that many worker connections,
	 * at most one per file. Empty remote folders are created locally first, because no file
	 * download would create them.
	 */
	public synchronized void downloadDir(String dir, int maxRetries, int retryDelay, boolean checkChecksum,
			int threadMode) throws FtpException {
		int n = FtpEvent.controlFlag;
		if (0 == n) {
			if (0 == threadMode) {
				this.downloadDir(dir, maxRetries, retryDelay, checkChecksum);
				return;
			}
			if (0 == n) {
				if (1 == threadMode) {
					this.downloadDir(dir, maxRetries, retryDelay, checkChecksum);
					return;
				}
			}
		}

		if (threadMode < 0) {
			throw new FtpException(decodedStrings[9] + threadMode + decodedStrings[8]);
		}

		String oldCurrentDir = this.getDir();
		this.setDir(dir);
		File oldLocalDir = this.getLocalDir();

		String localDirName = lastPathSegment(dir);

		if (!(localDirName.equals(UP_DIR))) {
			this.setLocalDir(this.makeLocalDir(localDirName));
		}

		// The recursive listing turns the remote tree into one flat list of full remote paths.
		// This walk changes and restores the current directory for every subfolder.
		Vector ftpFileList = this.getRemoteFileList(dir);

		this.createLocalDirs(this.collectEmptyDirs(dir), new File(dir));

		// The remote and local starting points are captured once, so every retry schedules from
		// the same place.
		String threadDir = this.getDir();
		File threadLocalDir = this.getLocalDir();

		boolean isFinishDownloadDir = false;

		int i = 0;

		// Runs maxRetries + 1 attempts. With maxRetries 2, attempts i = 0, 1 and 2 are made, and a
		// failure at i = 2 is rethrown with only its message. The unchanged file list is dealt out
		// again on every attempt, so a retry downloads every file again, including those that
		// already succeeded.
		while (i <= maxRetries) {
			if (this.implementation.interrupted()) {
				// An interrupt returns at once, before the directories are restored.
				return;
			}

			try {
				this.scheduleDownloads(threadDir, threadLocalDir, checkChecksum, ftpFileList, threadMode);
				isFinishDownloadDir = true;

			} catch (Exception e) {
				e.printStackTrace();

				// Cancels every worker before the reconnect, so none of the old threads keeps
				// transferring while the retry starts new ones.
				this.abortDownloadThreads();

				if (i >= maxRetries) {
					throw new FtpException(e.getMessage());
				}

				try {
					// The delay is in seconds and converted to milliseconds; an interrupt during
					// the sleep is ignored, and the method goes on to reconnect.
					Thread.sleep(retryDelay * 1000);
				} catch (InterruptedException ignored) {
				}

				this.disconnect();
				this.connect();
			}

			if (isFinishDownloadDir) {
				this.setDir(oldCurrentDir);
				this.setLocalDir(oldLocalDir);
				return;
			}
			i++;

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Creates threadMode empty groups and deals the paths out in turn. With 5 paths and threadMode
	 * 2, group 0 gets paths 1, 3 and 5 and group 1 gets paths 2 and 4. With 2 paths and threadMode
	 * 4, only two groups are filled, and empty groups start no thread. Each filled group becomes
	 * one FtpDownloadItem with its own connection.
	 */
	private void scheduleDownloads(String dir, File localDir, boolean checkChecksum, Vector ftpFileList,
			int threadMode) throws IOException, FtpException {
		int n = FtpEvent.controlFlag;
		// The previous run's items are dropped, so abort calls only reach the threads of this run.
		this.downloadItems.clear();
		this.downloadItemsByPath.clear();
		int mFileListSize = ftpFileList.size();

		Vector<Vector<Object>> mDownloadFileArrayList = new Vector<>();
		for (int i = 0; i < threadMode; i++) {
			mDownloadFileArrayList.add(new Vector<>());
			if (0 != n) {
				break;
			}
		}

		// the files are dealt to the groups in turn
		int group = 0;
		for (int i = 0; i < mFileListSize; i++) {
			if (group >= mDownloadFileArrayList.size()) {
				group = 0;
			}
			Vector<Object> mDownloadFileArrayItem = mDownloadFileArrayList.get(group);
			mDownloadFileArrayItem.add(ftpFileList.get(i));
			mDownloadFileArrayList.setElementAt(mDownloadFileArrayItem, group++);
		}

		for (int i = 0; i < mDownloadFileArrayList.size(); i++) {
			Vector<Object> mDownloadFileArrayItem = mDownloadFileArrayList.get(i);
			if (mDownloadFileArrayItem.size() != 0) {
				// the items get the local directory field, not the parameter
				FtpDownloadItem item = new FtpDownloadItem(this, mDownloadFileArrayItem, checkChecksum, dir,
						this.localDir);
				this.downloadItems.add(item);
				for (int j = 0; j < mDownloadFileArrayItem.size(); j++) {
					// Keys are the same path strings produced by getRemoteFileList, and
					// abortDownloadThread must be called with one of those strings.
					this.downloadItemsByPath.put(mDownloadFileArrayItem.get(j).toString(), item);
				}
			}
		}

		for (int i = 0; i < this.downloadItems.size(); i++) {
			((FtpDownloadItem) this.downloadItems.get(i)).start();
			if (0 != n) {
				break;
			}
		}

		// The workers are checked in order, and when several fail, the message kept is that of the
		// last failed worker seen.
		boolean dirErrors = false;
		String dirErrorMsg = null;
		for (int i = 0; i < this.downloadItems.size(); i++) {
			FtpDownloadItem item = (FtpDownloadItem) this.downloadItems.get(i);
			if (item.error()) {
				dirErrors = true;
				dirErrorMsg = item.getErrorMessage();
			}
			if (this.interrupted()) {
				this.abortDownloadThreads();
				break;
			}
			// waits on the same item until its thread has disconnected
			if (item.getConnected()) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				i--;
			}
		}

		if (dirErrors) {
			throw new FtpException(dirErrorMsg);
		}

	}

	/**
	 * Interrupts the transfer of one scheduled path without setting the cancelled flag, so that
	 * worker goes on to its next file. The path must be one the latest threaded download
	 * scheduled.
	 */
	public void abortDownloadThread(String filename) {
		FtpDownloadItem item = downloadItemsByPath.get(filename);
		item.interruptTransfer();
	}

	/**
	 * cancelTransfer sets each worker's cancelled flag, which stops it before its next file, and
	 * interrupts its current transfer. Download workers also report disconnected at once, so the
	 * polling loop stops waiting on them.
	 */
	public void abortDownloadThreads() {
		int n = FtpEvent.controlFlag;
		int i = 0;
		while (i < this.downloadItems.size()) {
			((FtpDownloadItem) this.downloadItems.get(i)).cancelTransfer();
			i++;
			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Sequential counterpart of the threaded version, with the same preparation and retry count.
	 * downloadListedFiles removes each path only after it succeeds, so a retry after reconnecting
	 * starts with the file that failed and skips the finished ones.
	 */
	public synchronized void downloadDir(String dir, int maxRetries, int retryDelay, boolean checkChecksum)
			throws FtpException {
		int n = FtpEvent.controlFlag;
		String oldCurrentDir = this.getDir();
		this.setDir(dir);
		File oldLocalDir = this.getLocalDir();

		String localDirName = lastPathSegment(dir);

		if (!(localDirName.equals(UP_DIR))) {
			this.setLocalDir(this.makeLocalDir(localDirName));
		}

		Vector ftpFileList = this.getRemoteFileList(dir);

		this.createLocalDirs(this.collectEmptyDirs(dir), new File(dir));

		String threadDir = this.getDir();
		File threadLocalDir = this.getLocalDir();

		boolean isFinishDownloadDir = false;

		int i = 0;

		while (i <= maxRetries) {
			// As in the threaded version, an interrupt returns before the original directories are
			// restored.
			if (this.implementation.interrupted()) {
				return;
			}

			try {
				this.downloadListedFiles(threadDir, threadLocalDir, checkChecksum, ftpFileList);
				isFinishDownloadDir = true;
			} catch (Exception e) {
				if (i >= maxRetries) {
					throw new FtpException(e.getMessage());
				}
				try {
					Thread.sleep(retryDelay * 1000);
				} catch (InterruptedException ignored) {
				}

				this.disconnect();
				this.connect();
			}

			if (isFinishDownloadDir) {
				this.setDir(oldCurrentDir);
				this.setLocalDir(oldLocalDir);
				return;
			}
			i++;
			if (0 != n) {
				break;
			}

		}
	}

	/**
	 * Consumes ftpFileList from the front and removes an entry only once its download, and its
	 * checksum when requested, has succeeded. The caller's Vector is therefore changed, which is
	 * what lets a retry resume.
	 */
	private void downloadListedFiles(String dir, File localDir, boolean checkChecksum, Vector ftpFileList)
			throws IOException, FtpException {
		int n = FtpEvent.controlFlag;
		File currentDirFile = new File(dir);
		while (ftpFileList.size() > 0) {

			if (this.implementation.interrupted()) {
				return;
			}

			// Each file starts again from the base directories, because the previous file may have
			// moved both the remote and local directory into a subfolder.
			this.setDir(dir);
			this.setLocalDir(localDir);

			String element = (String) ftpFileList.elementAt(0);
			File localFile = new File(element);
			// A non-empty relative path places the file in a subfolder. That path is checked
			// against the local directory, entered remotely and created locally before the
			// download.
			String relativePath = FileUtil.relativePath(currentDirFile, localFile);

			if (relativePath != null && !(relativePath.equals(""))) {
				checkLocalPath(this.getLocalDir(), relativePath);
				this.setDir(relativePath);
				this.setLocalDir(this.makeLocalDir(relativePath));
			}

			checkLocalPath(this.getLocalDir(), localFile.getName());
			this.download(localFile.getName());

			File localFileCheck = new File(this.getLocalDir() + "" + localFile.getName());

			// The checksum is compared only for a non-empty local file, when the caller asked for
			// it and the server lists the feature named in decodedStrings[11]. A mismatch throws,
			// which sends the caller into its retry path.
			if (localFileCheck.length() > 0L && checkChecksum && this.isFeatureSupported(decodedStrings[11])) {
				String currentDir = this.getDir();
				if (!currentDir.endsWith("") && !currentDir.endsWith("")) {
					currentDir = currentDir + "";
				}
				if (!this.checksum(localFileCheck, currentDir + localFile.getName())) {
					throw new FtpException(decodedStrings[17]);
				}
			}
			ftpFileList.remove(0);

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Sets the implementation's interrupt flag; the batch and directory loops read it between
	 * files through interrupted().
	 */
	public void interrupt() {
		this.implementation.interrupt();
	}

	public boolean interrupted() {
		return this.implementation.interrupted();
	}

	public synchronized String issueCommand(String command) throws FtpException {
		return this.implementation.issueCommand(command);
	}

	public synchronized String issueCommandCheck(String command) throws FtpException {
		return this.implementation.issueCommandCheck(command);
	}

	public synchronized void login() throws FtpException {
		this.implementation.login();
	}

	public synchronized void makeDir(String dir) throws FtpException {
		this.implementation.makeDir(dir);
	}

	/**
	 * When path starts with the current directory, that prefix is removed first. Each remaining
	 * segment is entered, or created and then entered if entering fails, and the method ends back
	 * in the starting directory.
	 */
	public synchronized void makeDirRecursive(String path) throws FtpException {
		int n = FtpEvent.controlFlag;
		String topDir = this.getDir();

		if (0 == n && path.indexOf(topDir) == 0) {
			path = path.substring(topDir.length());
		}

		StringTokenizer dirs = new StringTokenizer(path, "");
		while (dirs.hasMoreElements()) {
			String dir = (String) dirs.nextElement();
			try {
				this.setDir(dir);
			} catch (FtpException missing) {
				try {
					this.makeDir(dir);
					this.setDir(dir);
				} catch (FtpException failed) {
					// A segment that can be neither entered nor created ends the walk with that
					// error.
					throw failed;
				}
			}
			if (0 != n) {
				break;
			}
		}
		this.setDir(topDir);
	}

	/**
	 * Missing parents are created first, then the folder itself. The result of mkdir is not
	 * checked, so the returned File may not exist if creation failed.
	 */
	public synchronized File makeLocalDir(String s) {
		File dir = new File(this.getLocalDir(), s);
		this.makeParentDirs(dir);
		if (0 == FtpEvent.controlFlag) {
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	/**
	 * Deletes every entry of the current remote directory whose name the filter accepts.
	 * Directories go through the non-recursive deleteDir, and an interrupt stops the loop between
	 * entries.
	 */
	public synchronized void mdelete(String regex) throws FtpException {
		int n = FtpEvent.controlFlag;

		PathFilter nameFilter = this.createNameFilter(regex);
		Enumeration dirList = this.getDirListing();
		while (dirList.hasMoreElements()) {

			if (this.implementation.interrupted()) {
				break;
			}

			FtpFile file = (FtpFile) dirList.nextElement();
			String filename = file.getFilename();
			if (nameFilter.accepts(filename)) {
				if (file.isDirectory()) {
					this.deleteDir(filename);
				} else {
					this.deleteFile(filename);
				}
			}

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Each element's toString is used as both the remote and the local name, resolved against the
	 * local directory; null elements are skipped.
	 */
	public synchronized void mdownload(Enumeration aFileList) throws FtpException {
		int n = FtpEvent.controlFlag;
		while (aFileList.hasMoreElements()) {

			if (this.implementation.interrupted()) {
				break;
			}

			String filename = aFileList.nextElement().toString();
			if (filename != null) {
				this.download(filename);
			}

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Downloads only the non-directory entries of the current directory whose names match, and
	 * checks each name against the local directory first.
	 */
	public synchronized void mdownload(String regex) throws FtpException {
		int n = FtpEvent.controlFlag;
		PathFilter pathFilter = this.createNameFilter(regex);

		Enumeration files = this.getDirListing();
		while (files.hasMoreElements()) {
			if (this.implementation.interrupted()) {
				break;
			}

			FtpFile file = (FtpFile) files.nextElement();
			String filename = file.getFilename();
			if (!file.isDirectory() && pathFilter.accepts(filename)) {
				checkLocalPath(this.getLocalDir(), filename);
				this.download(filename);
			}

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Elements are cast to String and uploaded under the same name, resolved against the local
	 * directory; any other element type fails with a ClassCastException.
	 */
	public synchronized void mupload(Enumeration fileList) throws FtpException {
		int n = FtpEvent.controlFlag;

		while (fileList.hasMoreElements()) {
			if (this.implementation.interrupted()) {
				break;
			}

			String filename = (String) fileList.nextElement();
			if (filename != null) {
				this.upload(filename);
			}

			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Uploads each entry of the local directory whose name the filter accepts. A matching folder
	 * goes through upload(File), which passes it on to uploadDir.
	 */
	public synchronized void mupload(String patternGlob) throws FtpException {
		int n = FtpEvent.controlFlag;
		PathFilter pathFilter = this.createNameFilter(patternGlob);
		File[] fileList = this.getLocalDir().listFiles();

		int i = 0;
		while (i < fileList.length) {

			// The interrupted variable is reused: after the interrupt test, it holds whether the
			// name matches the pattern.
			boolean interrupted = this.implementation.interrupted();
			if (0 == n) {
				if (interrupted) {
					break;
				}

				interrupted = pathFilter.accepts(fileList[i].getName());
			}

			if (interrupted) {
				this.upload(fileList[i]);
			}

			i++;
			if (0 != n) {
				break;
			}
		}
	}

	public synchronized String noop() throws FtpException {
		return this.implementation.noop();
	}

	public synchronized void readResponse() throws FtpException {
		this.implementation.readResponse();
	}

	public synchronized void removeFtpListener(FtpListener listener) {
		this.implementation.removeListener(listener);
	}

	public synchronized void renameFile(String oldname, String newname) throws FtpException {
		this.implementation.renameFile(oldname, newname);
	}

	public void reset() {
		this.implementation.reset();
	}

	/**
	 * Resumes with the same local and remote name.
	 */
	public synchronized File resumeDownload(String filename, long resumePosition) throws FtpException {
		return this.resumeDownload(filename, filename, resumePosition);
	}

	public synchronized File resumeDownload(String localFile, String remoteFile, long resumePosition)
			throws FtpException {
		int n = FtpEvent.controlFlag;
		// A resume position of zero is a full download, truncation of the local file included.
		if (resumePosition == 0L) {
			return this.download(localFile, remoteFile);
		}

		File local = new File(this.getLocalDir(), localFile);
		// The remaining bytes go first into a temp file in the local directory, named from the
		// current time in milliseconds and a suffix from the table. The temp file is deleted in
		// finally, whether or not the merge succeeds.
		File tempFile = new File(
				this.getLocalDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + decodedStrings[0]);
		FileOutputStream outputStream = null;
		RandomAccessFile randomFile = null;
		BufferedInputStream bufferedFile = null;
		try {
			outputStream = new FileOutputStream(tempFile);
			this.implementation.setTargetPath(local.getAbsolutePath());
			this.implementation.setTargetFile(remoteFile);
			this.implementation.download(outputStream, remoteFile, resumePosition);

			// The local file is opened in place and written from resumePosition onward. With 1000
			// bytes already local and resumePosition 1000, the downloaded tail is appended at byte
			// 1000. RandomAccessFile does not truncate, so a smaller position overwrites bytes,
			// and anything beyond the copied tail stays.
			randomFile = new RandomAccessFile(local, decodedStrings[1]);
			randomFile.seek(resumePosition);
			bufferedFile = new BufferedInputStream(new FileInputStream(tempFile));
			// Copies the temp file in 30720-byte (30 KB) chunks.
			byte[] bytes = new byte[30720];
			int readed = -1;
			while (-1 != (readed = bufferedFile.read(bytes))) {

				randomFile.write(bytes, 0, readed);
				if (0 != n) {
					break;
				}
			}
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		} finally {
			this.implementation.setTargetPath(null);
			this.implementation.setTargetFile(null);
			closeOutputStream(outputStream);
			closeInputStream(bufferedFile);
			closeRandomAccessFile(randomFile);
			tempFile.delete();
		}
		return local;
	}

	public synchronized void resumeUpload(File aLocalFile, long aResumePosition) throws FtpException {
		this.resumeUpload(aLocalFile, aLocalFile.getName(), aResumePosition);
	}

	/**
	 * The local stream is opened at the start of the file, and the offset and full file length are
	 * handed to the implementation. After a successful, uninterrupted upload, the remote timestamp
	 * is set from the local file; errors there are only logged.
	 */
	public synchronized void resumeUpload(File aLocalFile, String aRemoteFile, long aResumePosition) throws FtpException {
		InputStream localFile = openInputStream(aLocalFile);

		this.implementation.setTargetPath(aLocalFile.getAbsolutePath());
		this.implementation.setTargetFile(aRemoteFile);

		FtpException throwable = null;
		try {
			this.implementation.upload(localFile, aRemoteFile, false, aResumePosition, aLocalFile.length(), false);
		} catch (FtpException e) {
			throwable = e;
			throw e;
		} finally {
			this.implementation.setTargetPath(null);
			this.implementation.setTargetFile(null);
			closeInputStream(localFile);

			try {
				if (throwable == null && this.getPreserveUploadTimestamp()
						&& !this.implementation.interrupted()) {
					if (!this.implementation.isConnected()) {
						this.implementation.connect();
						this.implementation.reset();
					}

					Date time = new Date(aLocalFile.lastModified());
					this.setFileTimestamp(aRemoteFile, time);
					if (this.implementation.getDebug()) {
						this.implementation
								.getDebugStream().println(
										decodedStrings[18] + aRemoteFile + decodedStrings[13] + time.toString() + "");
					}
				}
			} catch (FtpException ignored) {
				if (this.implementation.getDebug()) {
					this.implementation.getDebugStream()
							.println(decodedStrings[18] + aRemoteFile + decodedStrings[19]);
				}
			}
		}
	}

	public synchronized void resumeUpload(String filename, long resumePosition) throws FtpException {
		this.resumeUpload(filename, filename, resumePosition);
	}

	public synchronized void resumeUpload(String localFile, String remoteFile, long resumePosition) throws FtpException {
		this.resumeUpload(new File(this.getLocalDir(), localFile), remoteFile, resumePosition);
	}

	/**
	 * A path that is not a regular file, such as a folder, is sent to uploadDir, and remoteFile
	 * and checkChecksum are ignored for it; a missing path ends there with an FtpException.
	 */
	public synchronized void upload(File localFile, String remoteFile, boolean checkChecksum) throws FtpException {
		int n = FtpEvent.controlFlag;

		if (0 == n && !localFile.isFile()) {
			this.uploadDir(localFile);
			return;
		}

		InputStream localFileStream = openInputStream(localFile);

		this.implementation.setTargetPath(localFile.getAbsolutePath());
		this.implementation.setTargetFile(remoteFile);

		FtpException throwable = null;
		// The remote directory is saved so that a reconnect before the timestamp step returns to
		// the folder the file went to.
		String currentDir = this.implementation.getDir();

		try {
			this.implementation.upload(localFileStream, remoteFile, checkChecksum, 0L, localFile.length(), false);
		} catch (FtpException e) {
			throwable = e;
			throw e;
		} finally {
			this.implementation.setTargetPath(null);
			this.implementation.setTargetFile(null);
			closeInputStream(localFileStream);

			try {
				if (throwable == null
						&& this.implementation.getPreserveUploadTimestamp()
						&& !this.implementation.interrupted()) {
					if (!this.implementation.isConnected()) {
						this.implementation.connect();
						this.implementation.reset();
						this.implementation.setDir(currentDir);
					}
					Date time = new Date(localFile.lastModified());
					this.implementation.setFileModificationTime(remoteFile, time);
					if (this.implementation.getDebug()) {
						this.implementation
								.getDebugStream().println(
										decodedStrings[18] + remoteFile + decodedStrings[13] + time.toString() + "");
					}
				}
			} catch (FtpException refused) {
				try {
					Date lastModified = new Date(localFile.lastModified());
					this.implementation.setFileModificationTime(remoteFile, lastModified);
					if (this.implementation.getDebug()) {
						this.implementation
								.getDebugStream().println(decodedStrings[18] + remoteFile
										+ decodedStrings[13] + lastModified.toString() + "");
					}
				} catch (FtpException ignored) {
					if (this.implementation.getDebug()) {
						this.implementation.getDebugStream()
								.println(decodedStrings[18] + remoteFile + decodedStrings[19]);
					}
				}
			}
		}
	}

	/**
	 * The length passed on is the stream's available() count, or -1 if that call throws. For
	 * streams that cannot report their full size, this can be less than the real length. The
	 * caller keeps ownership of the stream, and it is not closed here.
	 */
	public synchronized void upload(InputStream aLocalFile, String aRemoteFile, boolean checkChecksum)
			throws FtpException {
		this.implementation.setTargetPath(null);
		this.implementation.setTargetFile(aRemoteFile);

		int len = -1;
		try {
			len = aLocalFile.available();
		} catch (IOException ignored) {
		}

		try {
			this.implementation.upload(aLocalFile, aRemoteFile, checkChecksum, 0L, len, false);
		} finally {
			this.implementation.setTargetPath(null);
			this.implementation.setTargetFile(null);
		}
	}

	public synchronized void upload(InputStream localFile, String remoteFile) throws FtpException {
		this.upload(localFile, remoteFile, false);
	}

	public synchronized void upload(File localFile, boolean checkChecksum) throws FtpException {
		this.upload(localFile, localFile.getName(), checkChecksum);
	}

	public synchronized void upload(File localFile, String remoteFile) throws FtpException {
		this.upload(localFile, remoteFile, false);
	}

	public synchronized void upload(File localFile) throws FtpException {
		this.upload(localFile, false);
	}

	/**
	 * An empty extension means a plain upload. Otherwise the file is uploaded under a part name
	 * built from its own name and the extension. After reconnecting if needed, an existing remote
	 * file of the real name is deleted and the part file is renamed to it, so the real name
	 * appears only once the data is complete.
	 */
	public synchronized void upload(String partExtension, File localFile) throws FtpException {
		int n = FtpEvent.controlFlag;
		String partName;
		if (StringUtils.isNotEmpty(partExtension)) {
			partName = partExtension;
			if (0 == n && !(partName.startsWith(""))) {
				partName = localFile.getName() + "" + partExtension;
			} else {
				partName = localFile.getName() + partExtension;
			}
		} else {
			this.upload(localFile, false);
			return;
		}
		String currentDir = this.getDir();
		this.upload(localFile, partName);

		boolean isConnected = this.isConnected();
		if (0 == n) {
			if (!isConnected) {
				this.connect();
				this.reset();
				this.setDir(currentDir);
			}
			isConnected = this.implementation.interrupted();
		}
		// the uploaded part file replaces the remote file unless the transfer was interrupted
		if (!isConnected) {
			String localFilename = localFile.getName();
			try {
				// Failures to delete are ignored, so a remote file that does not exist yet does
				// not stop the rename.
				this.deleteFile(localFilename);
			} catch (FtpException ignored) {
			}
			try {
				this.renameFile(partName, localFilename);
			} catch (FtpException ignored) {
			}
		}
	}

	public synchronized void upload(String filename, String aRemoteFile, boolean checkChecksum) throws FtpException {
		this.upload(new File(this.getLocalDir(), filename), aRemoteFile, checkChecksum);
	}

	public synchronized void upload(String filename, String aRemoteFile) throws FtpException {
		this.upload(filename, aRemoteFile, false);
	}

	public synchronized void upload(String filename, boolean checkChecksum) throws FtpException {
		this.upload(filename, filename, checkChecksum);
	}

	public synchronized void upload(String filename) throws FtpException {
		this.upload(filename, false);
	}

	/**
	 * The exact array length is passed as the size, and the stream is closed in finally.
	 */
	public synchronized void upload(byte[] data, String remoteFile, boolean checkChecksum) throws FtpException {
		InputStream localStream = new ByteArrayInputStream(data);

		this.implementation.setTargetFile(remoteFile);
		try {
			this.implementation.upload(localStream, remoteFile, checkChecksum, 0L, data.length, false);
		} finally {
			this.implementation.setTargetFile(null);
			closeInputStream(localStream);
		}
	}

	public synchronized void upload(byte[] data, String remoteFile) throws FtpException {
		this.upload(data, remoteFile, false);
	}

	public synchronized void uploadDir(File dir) throws FtpException {
		this.uploadDir(dir, null);
	}

	/**
	 * Recursive upload of an existing local folder into a remote folder of the same name. Making
	 * the remote folder may fail because it already exists; that error is ignored, and entering it
	 * must then succeed. Local files are uploaded with the part extension (null means a plain
	 * upload), and subfolders other than the special names are uploaded by recursion.
	 */
	public synchronized void uploadDir(File aDir, String aPartExtension) throws FtpException {
		int n = FtpEvent.controlFlag;

		String currentDir = this.getDir();
		if (0 == n && !aDir.exists()) {
			throw new FtpException(decodedStrings[6] + aDir.getAbsolutePath() + decodedStrings[7]);
		}

		try {
			this.makeDir(aDir.getName());
		} catch (FtpException ignored) {
		}

		// If entering the remote folder fails, the exception leaves before localDir is changed, so
		// there is nothing to restore.
		this.setDir(aDir.getName());
		File oldLocalDir = this.getLocalDir();

		this.setLocalDir(aDir);
		try {
			Enumeration fileList = this.getLocalDirListing();
			while (fileList.hasMoreElements()) {
				boolean interrupted = this.implementation.interrupted();
				if (0 == n && interrupted) {
					break;
				}

				File localFile = (File) fileList.nextElement();
				boolean isFile = localFile.isFile();
				if (0 == n && isFile) {
					this.upload(aPartExtension, localFile);
				} else {
					if (0 == n) {
						isFile = isCurrentOrParentFile(localFile);
					}
					if (!isFile) {
						this.uploadDir(localFile, aPartExtension);
					}
				}

				if (0 != n) {
					break;
				}
			}
		} finally {
			// Both directories are restored before the folder timestamp is set, so aDir's name is
			// resolved from the parent remote directory. Any error there is only logged.
			this.setDir(currentDir);
			this.setLocalDir(oldLocalDir);
			try {
				if (this.getPreserveUploadTimestamp() && !this.interrupted()) {
					if (!this.isConnected()) {
						this.connect();
						this.reset();
					}
					Date date = new Date(aDir.lastModified());
					this.setFileTimestamp(aDir.getName(), date);
					if (this.implementation.getDebug()) {
						this.implementation.getDebugStream().println(decodedStrings[14]
								+ aDir.getName() + decodedStrings[13] + date.toString() + "");
					}
				}
			} catch (Exception ignored) {
				if (this.implementation.getDebug()) {
					this.implementation.getDebugStream()
							.println(decodedStrings[14] + aDir.getName() + decodedStrings[3]);
				}
			}
		}
	}

	public synchronized void uploadDir(File dir, int maxRetries, boolean checkChecksum) throws FtpException {
		this.uploadDir(dir, maxRetries, 0, checkChecksum, null);
	}

	/**
	 * Sequential upload with retries. The local tree is flattened into file paths, and remote
	 * folders are created for empty local folders, since no file upload would create them.
	 * uploadListedFiles removes each path as it is handled, so a retry resumes after the last
	 * finished path.
	 */
	public synchronized void uploadDir(File dir, int maxRetries, int retryDelay, boolean checkChecksum, String prefix)
			throws FtpException {
		int n = FtpEvent.controlFlag;
		String currentDir = this.getDir();
		if (0 == n && !dir.exists()) {
			throw new FtpException(decodedStrings[6] + dir.getAbsolutePath() + decodedStrings[7]);
		}

		try {
			this.makeDir(dir.getName());
		} catch (FtpException ignored) {
		}

		this.setDir(dir.getName());
		File oldLocalDir = this.getLocalDir();

		this.setLocalDir(dir);
		Vector localFileList = FileUtil.listFilePaths(dir);

		String threadDir = this.getDir();

		this.createRemoteDirs(FileUtil.listEmptyDirectories(dir), dir);

		boolean isFinishUploadDir = false;

		int i = 0;
		while (i <= maxRetries) {
			// An interrupt returns before the remote and local directories are restored.
			if (this.implementation.interrupted()) {
				return;
			}

			try {
				this.uploadListedFiles(threadDir, checkChecksum, prefix, localFileList, dir);
				isFinishUploadDir = true;
			} catch (Exception failure) {
				if (i >= maxRetries) {
					throw new FtpException(failure.getMessage());
				}
				try {
					Thread.sleep(retryDelay * 1000);
				} catch (InterruptedException localInterruptedException) {
				}

				this.disconnect();
				this.connect();
			}

			if (isFinishUploadDir) {
				this.setDir(currentDir);
				this.setLocalDir(oldLocalDir);
				return;

			}

			i++;
			if (0 != n) {
				break;
			}
		}
	}

	public synchronized void uploadDir(File aDir, int maxRetries, boolean checkChecksum, String aPrefix, int threadMode)
			throws FtpException {
		this.uploadDir(aDir, maxRetries, 0, checkChecksum, aPrefix, threadMode);
	}

	/**
	 * Same dispatch as the threaded download: threadMode 0 or 1 runs the sequential version, a
	 * negative value is rejected, and larger values deal the file paths across that many
	 * FtpUploadItem connections.
	 */
	public synchronized void uploadDir(File aDir, int maxRetries, int retryDelay, boolean checkChecksum, String aPrefix,
			int threadMode) throws FtpException {
		int n = FtpEvent.controlFlag;
		if (0 == n) {
			if (0 == threadMode) {
				this.uploadDir(aDir, maxRetries, retryDelay, checkChecksum, aPrefix);
				return;
			}
			if (0 == n) {
				if ((1 == threadMode)) {
					this.uploadDir(aDir, maxRetries, retryDelay, checkChecksum, aPrefix);
					return;
				}
			}
		}

		if (threadMode < 0) {
			throw new FtpException(decodedStrings[9] + threadMode + decodedStrings[8]);
		}

		String currentDir = this.getDir();

		if (!(aDir.exists())) {
			if (0 == n) {
				throw new FtpException(
						decodedStrings[6] + aDir.getAbsolutePath() + decodedStrings[7]);
			}
		}

		try {
			this.makeDir(aDir.getName());
		} catch (FtpException ignored) {
		}
		this.setDir(aDir.getName());
		File oldLocalDir = this.getLocalDir();

		this.setLocalDir(aDir);
		// Every attempt uses this full list, so a threaded retry uploads every file again.
		Vector localFileList = FileUtil.listFilePaths(aDir);

		String threadDir = this.getDir();

		this.createRemoteDirs(FileUtil.listEmptyDirectories(aDir), aDir);

		boolean isFinishUploadDir = false;

		int i = 0;
		while (i <= maxRetries) {
			if (this.implementation.interrupted()) {
				return;
			}

			try {
				this.scheduleUploads(threadDir, checkChecksum, aPrefix, localFileList, aDir, threadMode);
				isFinishUploadDir = true;
			} catch (Exception failure) {
				failure.printStackTrace();

				this.abortUploadThreads();

				if (i >= maxRetries) {
					throw new FtpException(failure.getMessage());
				}
				try {
					Thread.sleep(retryDelay * 1000);
				} catch (InterruptedException ignored) {
				}

				this.disconnect();
				this.connect();
			}

			if (isFinishUploadDir) {
				this.setDir(currentDir);
				this.setLocalDir(oldLocalDir);
				return;
			}

			i++;
			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Same dealing and polling as scheduleDownloads, with upload items keyed by local path string.
	 * Upload workers clear connected only when their thread ends, so after a cancel the loop still
	 * waits for each thread to finish.
	 */
	private void scheduleUploads(String dir, boolean checkChecksum, String prefix, Vector localFileList, File localDir,
			int threadMode) throws FtpException, IOException {
		int n = FtpEvent.controlFlag;

		this.uploadItems.clear();
		this.uploadItemsByPath.clear();

		int localFileListSize = localFileList.size();

		Vector<Vector<Object>> localFileItemList = new Vector<>();
		for (int i = 0; i < threadMode; i++) {
			localFileItemList.add(new Vector<>());
			if (0 != n) {
				break;
			}
		}

		// the files are dealt to the groups in turn
		int group = 0;
		for (int k = 0; k < localFileListSize; k++) {
			if (group >= localFileItemList.size()) {
				group = 0;
			}
			Vector<Object> localFileItem = localFileItemList.get(group);
			localFileItem.add(localFileList.get(k));
			localFileItemList.setElementAt(localFileItem, group++);
		}

		for (int k = 0; k < localFileItemList.size(); k++) {
			Vector<Object> localFileItem = localFileItemList.get(k);
			if (localFileItem.size() != 0) {
				FtpUploadItem item = new FtpUploadItem(this, prefix, localFileItem, dir, localDir, checkChecksum);

				this.uploadItems.add(item);

				for (int i = 0; i < localFileItem.size(); i++) {
					this.uploadItemsByPath.put(localFileItem.get(i).toString(), item);
				}
			}
		}

		for (int i = 0; i < this.uploadItems.size(); i++) {
			((FtpUploadItem) this.uploadItems.get(i)).start();
			if (0 != n) {
				break;
			}
		}

		boolean dirErrors = false;
		String dirErrorMsg = null;

		for (int j = 0; j < this.uploadItems.size(); j++) {
			FtpUploadItem item = (FtpUploadItem) this.uploadItems.get(j);

			if (item.error()) {
				dirErrors = true;
				dirErrorMsg = item.getErrorMessage();
			}

			if (this.interrupted()) {
				this.abortUploadThreads();
				break;
			}

			// waits on the same item until its thread has disconnected
			if (item.getConnected()) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				j--;
			}
		}

		if (dirErrors) {
			throw new FtpException(dirErrorMsg);
		}
	}

	/**
	 * Interrupts only the worker holding that local path, which then goes on to its next file. The
	 * path must be one from the latest threaded upload.
	 */
	public void abortUploadThread(String localFile) {
		FtpUploadItem item = uploadItemsByPath.get(localFile);
		item.interruptTransfer();
	}

	public void abortUploadThreads() {
		int n = FtpEvent.controlFlag;
		int i = 0;
		while (i < this.uploadItems.size()) {
			((FtpUploadItem) this.uploadItems.get(i)).cancelTransfer();
			i++;
			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Each path starts again from the base remote directory, because makeRemoteDirs leaves the
	 * connection inside the file's subfolder. The subfolders are created and entered before the
	 * upload, and paths that are not regular files are dropped from the list without an upload.
	 */
	private void uploadListedFiles(String dir, boolean checkChecksum, String prefix, Vector localFileList,
			File localDir) throws FtpException, IOException {
		int n = FtpEvent.controlFlag;
		while (localFileList.size() > 0) {
			if (this.implementation.interrupted()) {
				return;
			}

			this.setDir(dir);

			String localFilename = (String) localFileList.elementAt(0);
			File localFile = new File(localFilename);
			String relativePath = FileUtil.relativePath(localDir, localFile);

			if (relativePath != null && !(relativePath.equals(""))) {
				this.makeRemoteDirs(relativePath);
			}

			if (localFile.isFile()) {
				this.upload(prefix, localFile);

				// Checked only for a non-empty file, when the caller asked for it and the server
				// lists the feature named in decodedStrings[11]. A mismatch throws, and the caller
				// retries.
				if (localFile.length() > 0L && checkChecksum && this.isFeatureSupported(decodedStrings[11])) {
					String currentDir = this.getDir();
					if (!currentDir.endsWith("") && !currentDir.endsWith("")) {
						currentDir = currentDir + "";
					}
					if (!this.checksum(localFile, currentDir + localFile.getName())) {
						throw new FtpException(decodedStrings[17]);
					}
				}
			}
			// Removal is by value, and only after the upload and check succeed, so a failed file
			// stays at the front for the next attempt.
			localFileList.remove(localFilename);

			if (0 != n) {
				break;
			}
		}
	}

	public synchronized String uploadUnique(String filename) throws FtpException {
		return this.uploadUnique(filename, true);
	}

	/**
	 * The string is taken as a path as given, not resolved against the local directory as the
	 * other string overloads are.
	 */
	public synchronized String uploadUnique(String aLocalFile, boolean aPreferNameFlag) throws FtpException {
		return this.uploadUnique(new File(aLocalFile), aPreferNameFlag);
	}

	public synchronized String uploadUnique(File aLocalFile) throws FtpException {
		return this.uploadUnique(aLocalFile, true);
	}

	/**
	 * When the name flag is false, null is passed as the suggested name, which leaves the choice
	 * to the implementation's uploadUnique.
	 */
	public synchronized String uploadUnique(File localFile, boolean aPreferNameFlag) throws FtpException {
		InputStream localFileStream = openInputStream(localFile);
		if (aPreferNameFlag) {
			return this.uploadUnique(localFileStream, localFile.getName());
		}
		return this.uploadUnique(localFileStream, null);
	}

	/**
	 * Returns the name the implementation reports for the stored file; the stream is always closed
	 * and the target file cleared.
	 */
	public synchronized String uploadUnique(InputStream localFile, String suggestedName) throws FtpException {
		this.implementation.setTargetFile(suggestedName);
		try {
			return this.implementation.uploadUnique(localFile, suggestedName);
		} finally {
			closeInputStream(localFile);
			this.implementation.setTargetFile(null);
		}
	}

	/**
	 * True when the remote name equals either of the two special names checked here, the second
	 * being UP_DIR. Recursive walks use this to avoid stepping into the current or parent folder.
	 */
	private static boolean isCurrentOrParentEntry(FtpFile file) {
		int n = FtpEvent.controlFlag;
		String name = file.getFilename();
		boolean isCurrentOrParentEntry = name.equals("");
		if (0 == n) {
			if (!isCurrentOrParentEntry) {
				isCurrentOrParentEntry = name.equals(UP_DIR);
				if (0 == n) {
					if (!isCurrentOrParentEntry) {
						return false;
					}
				} else {
					return isCurrentOrParentEntry;
				}
			}
			isCurrentOrParentEntry = true;
		}
		return isCurrentOrParentEntry;
	}

	/**
	 * Same test for local File names, used by uploadDir to skip the special folders.
	 */
	private static boolean isCurrentOrParentFile(File file) {
		int n = FtpEvent.controlFlag;
		String name = file.getName();
		boolean isCurrentOrParentFile = name.equals("");
		if (0 == n) {
			if (!isCurrentOrParentFile) {
				isCurrentOrParentFile = name.equals(UP_DIR);
				if (0 == n) {
					if (!isCurrentOrParentFile) {
						return false;
					}
				} else {
					return isCurrentOrParentFile;
				}
			}
			isCurrentOrParentFile = true;
		}
		return isCurrentOrParentFile;
	}

	/**
	 * The trimmed value is returned unchanged when it equals either root form. Otherwise one
	 * trailing separator is dropped, and the text after the last separator of the first kind found
	 * is returned, or of the second kind if the first is absent.
	 */
	private static String lastPathSegment(String aDir) {
		String dir = aDir.trim();
		if (dir.equals("") || dir.equals("")) {
			return dir;
		}

		if (dir.endsWith("") || dir.endsWith("")) {
			dir = dir.substring(0, dir.length() - 1);
		}

		if (dir.indexOf("") != -1) {
			return dir.substring(dir.lastIndexOf("") + 1);
		}
		if (dir.indexOf("") != -1) {
			return dir.substring(dir.lastIndexOf("") + 1);
		}

		return dir;
	}

	/**
	 * Any failure to open the file, including a missing path, is wrapped as an FtpException.
	 */
	private static InputStream openInputStream(File file) throws FtpException {
		try {
			return Files.newInputStream(file.toPath());
		} catch (Exception e) {
			throw new FtpException(e);
		}
	}

	/**
	 * Enters the remote folder, lists it, and returns to the previous directory. The result is
	 * true when every entry is special, including when the listing is empty. collectEmptyDirs uses
	 * it to find folders that file downloads would never create.
	 */
	private boolean hasOnlyDotEntries(FtpFile file) throws FtpException {
		int n = FtpEvent.controlFlag;
		boolean hasOnlyDotEntries = true;
		String prevCurrentDir = this.getDir();
		this.setDir(file.getFilename());
		Enumeration listing = this.getDirListing();
		for (;;) {
			if (listing.hasMoreElements()) {
				boolean dotEntry = isCurrentOrParentEntry((FtpFile) listing.nextElement());
				if (0 == n) {
					if (dotEntry) {
						hasOnlyDotEntries = true;
					} else {
						hasOnlyDotEntries = false;
						break;
					}
				} else {
					hasOnlyDotEntries = dotEntry;
					break;
				}
				if (0 != n) {
					break;
				}
			} else {
				break;
			}
		}
		this.setDir(prevCurrentDir);
		return hasOnlyDotEntries;
	}

	/**
	 * Both paths are canonicalized, which resolves relative segments and links, and the result
	 * must be the base or lie under base plus a separator. With base /data/out, the name ../etc/x
	 * becomes /data/etc/x and is refused. The added separator stops /data/output from passing as a
	 * child of /data/out.
	 */
	private static void checkLocalPath(File baseDir, String name) throws FtpException {
		try {
			String basePath = baseDir.getCanonicalPath();
			String path = new File(baseDir, name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!path.equals(basePath) && !path.startsWith(prefix)) {
				throw new FtpException("Local path is outside of the local directory: " + name);
			}
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/**
	 * FileOutputStream truncates an existing file and fails for a folder or an unwritable path;
	 * the IOException is wrapped.
	 */
	private static OutputStream openOutputStream(File file) throws FtpException {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/**
	 * Walks the remote tree from the current directory and collects the full paths of empty
	 * subfolders, built by appending each name to dir. Non-empty folders are entered, searched by
	 * recursion and left again. Each subfolder is listed once more by hasOnlyDotEntries.
	 */
	private Vector collectEmptyDirs(String dir) throws FtpException {
		int n = FtpEvent.controlFlag;

		Vector filePaths = new Vector();

		Enumeration e = this.getDirListing();

		if (!dir.endsWith("") && !dir.endsWith("")) {
			dir = dir + "";
		}

		while (e.hasMoreElements()) {
			FtpFile currentFile = (FtpFile) e.nextElement();
			if (currentFile.isDirectory() && !isCurrentOrParentEntry(currentFile)) {
				if (this.hasOnlyDotEntries(currentFile)) {
					filePaths.add(dir + currentFile.getFilename());
				} else {
					String prevCurrentDir = this.getDir();
					this.setDir(currentFile.getFilename());
					filePaths.addAll(this.collectEmptyDirs(dir + currentFile.getFilename()));
					this.setDir(prevCurrentDir);
				}
			}
			if (0 != n) {
				break;
			}
		}

		return filePaths;
	}

	/**
	 * Counts every file under path after entering it, going back to the old directory afterwards.
	 * A listing failure yields 0, because the count is set only after the full list is built.
	 */
	public synchronized int getRecursiveDirectoryFileCount(String path) {
		int count = 0;
		try {
			String oldDir = this.getDir();
			this.setDir(path);
			String dir = "";
			Vector files = this.getRemoteFileList(dir);
			count = files.size();
			this.setDir(oldDir);
		} catch (FtpException ignored) {
		}
		return count;
	}

	/**
	 * Adds up getFilesize over the flattened list. After a failure, the sum reached so far is
	 * returned, and the old directory is not entered again.
	 */
	public synchronized long getRecursiveDirectorySize(String path) {
		int n = FtpEvent.controlFlag;

		long size = 0L;

		try {
			String oldDir = this.getDir();
			this.setDir(path);
			String dir = "";
			Vector files = getRemoteFileList(dir);
			int i = 0;
			while (i < files.size()) {

				String filePath = files.elementAt(i).toString();
				long lSize = this.getFilesize(filePath);
				size += lSize;

				i++;
				if (0 != n) {
					return size;
				}
			}
			this.setDir(oldDir);

		} catch (FtpException ignored) {
		}

		return size;
	}

	/**
	 * Builds the list from the current remote directory. Each file becomes that directory's path
	 * plus its name, and each subfolder other than the special entries is entered and listed by
	 * recursion, then left again.
	 */
	public synchronized Vector getRemoteFileList(String aDir) throws FtpException {
		int n = FtpEvent.controlFlag;
		Enumeration listing = this.getDirListing();
		Vector remoteFileList = new Vector();

		String dirPath = this.getDir();
		if (!dirPath.endsWith("") && !dirPath.endsWith("")) {
			dirPath = dirPath + "";
		}

		while (listing.hasMoreElements()) {
			FtpFile file = (FtpFile) listing.nextElement();
			if (file.isDirectory()) {
				if (!isCurrentOrParentEntry(file)) {
					String prevCurrentDir = this.getDir();
					this.setDir(file.getFilename());
					remoteFileList.addAll(this.getRemoteFileList(dirPath));
					this.setDir(prevCurrentDir);
				}
			} else {
				remoteFileList.add(dirPath + file.getFilename());
			}
			if (0 != n) {
				break;
			}
		}
		return remoteFileList;
	}

	/**
	 * Same walk as getRemoteFileList, but it keeps the FtpFile entries of the listing instead of
	 * building path strings.
	 */
	public synchronized Vector<FtpFile> getRemoteFileObjectList(String aDir) throws FtpException {
		int n = FtpEvent.controlFlag;
		Enumeration listing = this.getDirListing();
		Vector<FtpFile> remoteFileList = new Vector<>();

		String dirPath = this.getDir();
		if (!dirPath.endsWith("") && !dirPath.endsWith("")) {
			dirPath = dirPath + "";
		}

		while (listing.hasMoreElements()) {
			FtpFile file = (FtpFile) listing.nextElement();
			if (file.isDirectory()) {
				if (!isCurrentOrParentEntry(file)) {
					String prevCurrentDir = this.getDir();
					this.setDir(file.getFilename());
					remoteFileList.addAll(this.getRemoteFileObjectList(dirPath));
					this.setDir(prevCurrentDir);
				}
			} else {
				remoteFileList.add(file);
			}
			if (0 != n) {
				break;
			}
		}
		return remoteFileList;
	}

	/**
	 * Close helpers skip a null stream and swallow close errors, so they can run in finally blocks
	 * without hiding the first exception.
	 */
	private static void closeInputStream(InputStream is) {
		try {
			if (0 != FtpEvent.controlFlag || null != is) {
				is.close();
			}
		} catch (IOException ignored) {
		}
	}

	private static void closeOutputStream(OutputStream os) {
		try {
			if (0 == FtpEvent.controlFlag && null == os) {
				return;
			}
			os.close();
		} catch (IOException ignored) {
		}
	}

	private static void closeRandomAccessFile(RandomAccessFile raf) {
		try {
			if (0 != FtpEvent.controlFlag || null != raf) {
				raf.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * For each empty local folder, its path relative to localDir is recreated remotely through
	 * makeRemoteDirs, which leaves the connection inside it. The connection is then moved back to
	 * the start directory before the next folder.
	 */
	private void createRemoteDirs(Vector dirItem, File localDir) throws FtpException {
		int n = FtpEvent.controlFlag;
		try {
			Enumeration dirs = dirItem.elements();
			String startDir = this.getDir();
			if (!startDir.endsWith("") && !startDir.endsWith("")) {
				startDir = startDir + "";
			}
			while (dirs.hasMoreElements()) {
				String remoteDirs = (String) dirs.nextElement();
				File localFile = new File(remoteDirs);
				this.makeRemoteDirs(FileUtil.relativePath(localDir, localFile, false));
				this.setDir(startDir);
				if (0 != n) {
					break;
				}
			}
		} catch (IOException e) {
			throw new FtpException(e.getMessage());
		}
	}

	/**
	 * Maps each empty remote folder path, relative to the remote base, to a local folder. Each one
	 * is checked against the local directory before it is created.
	 */
	private void createLocalDirs(Vector remoteDirs, File remotePathBase) throws FtpException {
		int n = FtpEvent.controlFlag;
		Enumeration dirs = remoteDirs.elements();
		while (dirs.hasMoreElements()) {
			String dirString = (String) dirs.nextElement();
			File remoteDir = new File(dirString);
			String relativeDir;
			try {
				relativeDir = FileUtil.relativePath(remotePathBase, remoteDir, false);
			} catch (IOException e) {
				throw new FtpException(e.getMessage());
			}

			if (relativeDir != null && !relativeDir.equals("")) {
				checkLocalPath(this.getLocalDir(), relativeDir);
				this.makeLocalDir(relativeDir);
			}
			if (0 != n) {
				break;
			}
		}
	}

	/**
	 * Recurses on the parent first, so segments are created from the top down. Each level tries to
	 * create its last segment, ignoring errors such as an existing folder, and then enters it. For
	 * a path a/b, the connection makes and enters a, then makes and enters b, and ends inside a/b.
	 * Segments are split by java.io.File, so the platform separator applies.
	 */
	private void makeRemoteDirs(String aDirStr) throws FtpException {
		int n = FtpEvent.controlFlag;

		File aDir = new File(aDirStr);

		String dir = aDir.getParent();
		if (0 == n) {
			if (dir != null) {
				this.makeRemoteDirs(aDir.getParent());
			}
			dir = aDir.getName();
		}
		try {
			boolean blank = (dir == null);
			if (0 == n) {
				if (!blank) {
					blank = dir.equals("");
				}
			}
			if (0 == n) {
				if (!blank) {
					this.makeDir(dir);
				}
			}
		} catch (FtpException ignored) {
		}

		this.setDir(dir);
	}

	/**
	 * Computes the CRC over the number of bytes available() reports and formats it with
	 * Long.toHexString, which gives lowercase digits without leading zeros.
	 */
	private String computeCrcHex(InputStream localFile) throws FtpException {
		try {
			long fileCRC = new CRCComputer().compute(localFile, localFile.available());
			return Long.toHexString(fileCRC);
		} catch (Exception e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	public String getLocalChecksum(File aLocalFile) throws FtpException {
		try {
			InputStream localFile = Files.newInputStream(aLocalFile.toPath());
			Throwable throwable = null;
			String result;
			try {
				result = this.computeCrcHex(localFile);
			} catch (Throwable throwable2) {
				throwable = throwable2;
				throw throwable2;
			} finally {
				if (null != localFile) {
					if (null != throwable) {
						try {
							localFile.close();
						} catch (Throwable throwable2) {
							throwable.addSuppressed(throwable2);
						}
					} else {
						localFile.close();
					}
				}
			}
			return result;
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/**
	 * Requires the server to list the feature in decodedStrings[11] and sends the command from
	 * decodedStrings[10] followed by the path. The reply is split on whitespace and its second
	 * token is returned. A reply with fewer than two tokens fails with NoSuchElementException.
	 */
	public String getRemoteFileChecksum(String aRemotePath) throws FtpException {
		int n = FtpEvent.controlFlag;
		if (this.isFeatureSupported(decodedStrings[11])) {
			String command = decodedStrings[10] + aRemotePath;
			String str1 = "";
			try {
				str1 = this.issueCommandCheck(command);
			} catch (FtpException refused) {
				// The text after the first space is the path. Only a path that contains a space
				// earns a second try; any other refusal is rethrown.
				int i = command.indexOf(" ");
				str1 = command.substring(i + 1, command.length());
				boolean hasSpace = (str1.indexOf(" ") != -1);
				if (0 == n) {
					if (!hasSpace) {
						throw refused;
					}
					// the path contains a space: the command is sent again with the path wrapped
					str1 = this.issueCommandCheck(command.substring(0, i + 1) + ""
							+ command.substring(i + 1, command.length()) + "");
				}
				if (0 != n) {
					throw refused;
				}
			}
			StringTokenizer st = new StringTokenizer(str1);
			st.nextToken();
			return st.nextToken();
		}
		throw new FtpException(decodedStrings[12]);
	}

	/**
	 * The local CRC is computed first, then the server's value is fetched. The two are compared
	 * without regard to case, and any failure is wrapped as an FtpException.
	 */
	private boolean verifyChecksum(InputStream aFile, String aRemotePath) throws FtpException {
		try {
			String localFileCRCStr = this.computeCrcHex(aFile);
			String remoteFileCRCStr = this.getRemoteFileChecksum(aRemotePath);
			return localFileCRCStr.equalsIgnoreCase(remoteFileCRCStr);
		} catch (Exception e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/**
	 * Climbs up to the first ancestor that exists, then creates each missing folder on the way
	 * down. Results of mkdir are not checked.
	 */
	private void makeParentDirs(File localFile) {
		String localFilePath = localFile.getParent();
		File localParentFile = new File(localFilePath);
		boolean exists = localParentFile.exists();
		if (0 == FtpEvent.controlFlag) {
			if (!exists) {
				this.makeParentDirs(localParentFile);
				localParentFile.mkdir();
			}
		}
	}

	/**
	 * Canonicalizes the working directory and turns backslashes into forward slashes; if
	 * canonicalizing fails, the relative path is kept as it was.
	 */
	private void initLocalDir() {
		synchronized (this) {
			File dotFile = new File(CURRENT_DIR);
			String localDir = CURRENT_DIR;
			try {
				localDir = dotFile.getCanonicalPath().replace('\\', '/');
			} catch (IOException ignored) {
			}

			this.localDir = new File(localDir);
		}
	}

	/**
	 * A pattern that isNotEmpty rejects means accept everything. Resolver errors, such as an
	 * invalid regular expression, come back as an FtpException with the cause attached.
	 */
	private PathFilter createNameFilter(String aRegex) throws FtpException {
		try {
			PathFilter filter = StringUtils.isNotEmpty(aRegex) ? patternFactory.resolve(aRegex)
					: PathFilter.ACCEPT_ALL;
			return filter;
		} catch (Exception ex) {
			throw new FtpException(ex.getMessage(), ex);
		}
	}

	/**
	 * Each character is XORed with one of five keys chosen by its index modulo 5, and the
	 * resulting string is interned.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 119;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// UP_DIR and the message table are decoded once, when the class loads, before any instance
		// exists.
		UP_DIR = decodeString("");
		String[] data = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		for (int i = 0; i < data.length; i++) {
			data[i] = decodeString(data[i]);
		}
		decodedStrings = data;
		patternFactory = new DefaultPatternResolver();
	}

	/**
	 * Worker thread for one group of local files during a threaded upload. It opens its own
	 * connection with settings copied from the source Ftp and reports progress through the failed,
	 * errorMessage and connected fields that scheduleUploads polls.
	 */
	private class FtpUploadItem extends Thread {
		private Ftp sourceFtp = null;
		private Ftp transferFtp = null;
		private String partExtension = null;
		private Vector files = null;
		private String remoteDir = null;
		/**
		 * Starts true so that the polling loop waits even before the thread runs; it is cleared
		 * only in run's finally block.
		 */
		private boolean connected = true;
		private File currentFile = null;
		private File localBaseDir = null;
		private boolean verifyChecksum = false;
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = null;
		/**
		 * Per-instance table decoded by the instance initializer below: entry 1 is the checksum
		 * feature name and entry 0 the mismatch message.
		 */
		private final String[] decodedStrings;

		{
			String[] data = { "", "" };
			for (int index = 0; index < data.length; index++) {
				char[] chars = data[index].toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
						case 0:
							key = 27;
							break;
						case 1:
							key = 57;
							break;
						case 2:
							key = 15;
							break;
						case 3:
							key = 74;
							break;
						default:
							key = 86;
							break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				data[index] = new String(chars).intern();
			}
			decodedStrings = data;
		}

		/**
		 * The copied settings include credentials, timeouts, passive and port settings, proxy,
		 * data ports and the local directory. The worker is handed the source's listener
		 * collection, so the same listeners see its events.
		 */
		private FtpUploadItem(Ftp sourceFtp, String partExtension, Vector files, String remoteDir, File localBaseDir,
				boolean verifyChecksum) {
			this.sourceFtp = sourceFtp;
			this.partExtension = partExtension;
			this.files = files;
			this.remoteDir = remoteDir;
			this.localBaseDir = localBaseDir;
			this.verifyChecksum = verifyChecksum;

			this.transferFtp = new Ftp(sourceFtp.getHostname(), sourceFtp.getUsername(), sourceFtp.getPassword());

			this.transferFtp.setTimezone(sourceFtp.getTimeZone());
			this.transferFtp.setPreserveUploadTimestamp(sourceFtp.getPreserveUploadTimestamp());
			this.transferFtp.setPreserveDownloadTimestamp(sourceFtp.getPreserveDownloadTimestamp());

			this.transferFtp.setPassive(sourceFtp.getPassive());
			this.transferFtp.setPort(sourceFtp.getPort());

			this.transferFtp.setConnectBeforeCommand(sourceFtp.getConnectBeforeCommand());
			this.transferFtp.setBlockTransferSize(sourceFtp.getBlockTransferSize());

			this.transferFtp.setCompression(sourceFtp.getCompression());
			this.transferFtp.setDataPortRange(sourceFtp.getDataPortStart(), sourceFtp.getDataPortEnd());

			this.transferFtp.setErrorOnSizeCommand(sourceFtp.getErrorOnSizeCommand());

			this.transferFtp.setFtpFileParser(sourceFtp.getFtpFileParser());

			this.transferFtp.setLocalDir(sourceFtp.getLocalDir());
			this.transferFtp.setLinger(sourceFtp.getLinger());

			try {
				// A NAT address the new connection rejects is ignored, and the worker keeps going
				// without it.
				this.transferFtp.setNATAddress(sourceFtp.getNATAddress());
			} catch (Exception ignored) {
			}

			this.transferFtp.setPortAddress(sourceFtp.getPortAddress());
			this.transferFtp.setProxyAuthentication(sourceFtp.implementation.getProxyUsername(),
					sourceFtp.implementation.getProxyPassword());
			this.transferFtp.setProxyHost(sourceFtp.implementation.getProxyHostname(),
					sourceFtp.implementation.getProxyPort());
			this.transferFtp.setProxyType(sourceFtp.implementation.getProxyType());

			this.transferFtp.setTimeout(sourceFtp.getTimeout());

			this.transferFtp.setUseEPRT(sourceFtp.getUseEPRT());
			this.transferFtp.setUseEPSV(sourceFtp.getUseEPSV());

			this.transferFtp.implementation.setListeners(sourceFtp.implementation.getListeners());
		}

		public boolean getConnected() {
			return this.connected;
		}

		public void interruptTransfer() {
			try {
				this.transferFtp.interrupt();
			} catch (Exception ignored) {
			}
		}

		public void cancelTransfer() {
			try {
				this.cancelled = true;
				this.transferFtp.interrupt();
			} catch (Exception ignored) {
			}
		}

		public boolean error() {
			return this.failed;
		}

		public String getErrorMessage() {
			return this.errorMessage;
		}

		/**
		 * Connects, then reads this connection's own transfer mode and applies it explicitly. For
		 * each file it returns to the base remote directory, creates and enters the file's
		 * subfolders, and uploads with the part extension, checking the checksum when asked.
		 */
		@Override
		public void run() {
			int n = FtpEvent.controlFlag;

			try {
				this.transferFtp.connect();
				this.connected = true;

				int transferMode = this.transferFtp.getMode();
				if (0 == n) {
					if (transferMode == ASCII) {
						this.transferFtp.setAscii();
					}
					transferMode = this.transferFtp.getMode();
					if (0 == n) {
						if (transferMode == BINARY) {
							this.transferFtp.setBinary();
						}
						transferMode = this.transferFtp.getMode();
						if (0 == n) {
							if (transferMode == AUTO) {
								this.transferFtp.setAuto(true);
							}
						}
					}
				}

				Enumeration currentFiles = this.files.elements();
				while (currentFiles.hasMoreElements()) {
					if (this.cancelled) {
						break;
					}
					// reset and a fresh setDir are needed because makeRemoteDirs leaves the
					// connection inside the previous file's subfolder.
					this.transferFtp.reset();
					this.transferFtp.setDir(this.remoteDir);
					String localFilename = (String) currentFiles.nextElement();
					this.currentFile = new File(localFilename);

					String localRelativePath = FileUtil.relativePath(this.localBaseDir, this.currentFile);

					if ((localRelativePath != null) && !(localRelativePath.equals(""))) {
						this.transferFtp.makeRemoteDirs(localRelativePath);
					}

					// Entries that are not regular files get their remote folders made and are
					// then skipped.
					if (!this.currentFile.isFile()) {
						continue;
					}

					try {
						this.transferFtp.upload(this.partExtension, this.currentFile);

						if (this.currentFile.length() > 0L && this.verifyChecksum
								&& this.sourceFtp.isFeatureSupported(decodedStrings[1])) {
							String remoteFileDir = this.transferFtp.getDir();
							if (!remoteFileDir.endsWith("") && !remoteFileDir.endsWith("")) {
								remoteFileDir = remoteFileDir + "";
							}
							if (!this.transferFtp.checksum(this.currentFile,
									remoteFileDir + this.currentFile.getName())) {
								throw new FtpException(decodedStrings[0]);
							}
						}
					} catch (FtpException ex) {
						// An interrupted transfer moves on to the next file without marking the
						// worker as failed. Any other failure marks it, keeps the message,
						// notifies every FtpErrorListener with transfer kind 0, and still moves on
						// to the next file.
						if (this.transferFtp.interrupted()) {
							continue;
						}
						this.failed = true;
						this.errorMessage = ex.getMessage();
						Iterator listeners = Ftp.this.implementation.getListeners().iterator();
						while (listeners.hasNext()) {
							FtpListener localFtpListener = (FtpListener) listeners.next();
							if (localFtpListener instanceof FtpErrorListener) {
								((FtpErrorListener) localFtpListener).error(new FtpErrorEvent(this,
										this.currentFile.getName(), this.transferFtp.getDir(),
										this.currentFile.getPath(), 0));
							}
						}
						ex.printStackTrace();
					}

					if (0 != n) {
						break;
					}
				}
			} catch (Exception ex) {
				// a failed connect, login or directory change fails the whole item
				this.failed = true;
				this.errorMessage = ex.getMessage();
			} finally {
				this.transferFtp.disconnect();
				this.connected = false;
			}
		}
	}

	/**
	 * Worker thread for one group of remote paths during a threaded download. Its fields work as
	 * in the upload worker, except that cancelling clears connected at once.
	 */
	private class FtpDownloadItem extends Thread {
		private Ftp sourceFtp = null;

		private Ftp transferFtp = null;
		private Vector files = null;
		private boolean verifyChecksum = false;
		private String remoteDir = null;
		private File localDir = null;
		private boolean connected = true;
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = null;
		/**
		 * Per-instance table decoded below: entry 0 is the checksum feature name and entry 1 the
		 * mismatch message.
		 */
		private final String[] decodedStrings;

		{
			String[] data = { "", "" };
			for (int index = 0; index < data.length; index++) {
				char[] chars = data[index].toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
						case 0:
							key = 29;
							break;
						case 1:
							key = 120;
							break;
						case 2:
							key = 112;
							break;
						case 3:
							key = 78;
							break;
						default:
							key = 34;
							break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				data[index] = new String(chars).intern();
			}
			decodedStrings = data;
		}

		private FtpDownloadItem(Ftp sourceFtp, Vector files, boolean verifyChecksum, String remoteDir,
				File localDir) {
			this.sourceFtp = sourceFtp;
			this.files = files;
			this.verifyChecksum = verifyChecksum;
			this.remoteDir = remoteDir;
			this.localDir = localDir;

			// Copies the same settings as the upload worker, plus the debug flag and debug stream.
			this.transferFtp = new Ftp(sourceFtp.getHostname(), sourceFtp.getUsername(), sourceFtp.getPassword());

			this.transferFtp.setTimezone(sourceFtp.getTimeZone());
			this.transferFtp.setPreserveDownloadTimestamp(sourceFtp.getPreserveDownloadTimestamp());
			this.transferFtp.setPreserveUploadTimestamp(sourceFtp.getPreserveUploadTimestamp());

			this.transferFtp.setPassive(sourceFtp.getPassive());
			this.transferFtp.setPort(sourceFtp.getPort());

			this.transferFtp.setConnectBeforeCommand(sourceFtp.getConnectBeforeCommand());
			this.transferFtp.setBlockTransferSize(sourceFtp.getBlockTransferSize());

			this.transferFtp.setCompression(sourceFtp.getCompression());
			this.transferFtp.setDataPortRange(sourceFtp.getDataPortStart(), sourceFtp.getDataPortEnd());
			this.transferFtp.setErrorOnSizeCommand(sourceFtp.getErrorOnSizeCommand());

			this.transferFtp.setFtpFileParser(sourceFtp.getFtpFileParser());

			this.transferFtp.setLocalDir(sourceFtp.getLocalDir());
			this.transferFtp.setLinger(sourceFtp.getLinger());

			this.transferFtp.setDebug(sourceFtp.getDebug());
			this.transferFtp.setDebugStream(sourceFtp.getDebugStream());
			try {
				this.transferFtp.setNATAddress(sourceFtp.getNATAddress());
			} catch (Exception ignored) {
			}
			this.transferFtp.setPortAddress(sourceFtp.getPortAddress());
			this.transferFtp.setProxyAuthentication(sourceFtp.implementation.getProxyUsername(),
					sourceFtp.implementation.getProxyPassword());
			this.transferFtp.setProxyHost(sourceFtp.implementation.getProxyHostname(),
					sourceFtp.implementation.getProxyPort());
			this.transferFtp.setProxyType(sourceFtp.implementation.getProxyType());
			this.transferFtp.setTimeout(sourceFtp.getTimeout());

			this.transferFtp.setUseEPRT(sourceFtp.getUseEPRT());
			this.transferFtp.setUseEPSV(sourceFtp.getUseEPSV());

			this.transferFtp.implementation.setListeners(sourceFtp.implementation.getListeners());
		}

		public boolean getConnected() {
			return this.connected;
		}

		public void interruptTransfer() {
			try {
				this.transferFtp.interrupt();
			} catch (Exception ignored) {
			}
		}

		/**
		 * connected is cleared in finally, even if the interrupt throws, so scheduleDownloads
		 * stops waiting for this worker before its thread has ended.
		 */
		public void cancelTransfer() {
			try {
				this.cancelled = true;
				this.transferFtp.interrupt();
			} catch (Exception ignored) {
			} finally {
				this.connected = false;
			}
		}

		public boolean error() {
			return this.failed;
		}

		public String getErrorMessage() {
			return this.errorMessage;
		}

		/**
		 * Connects and reapplies its own transfer mode. For each path it returns to the base
		 * remote and local directories, enters the matching subfolder on both sides, downloads the
		 * file by name, and checks the checksum when asked.
		 */
		@Override
		public void run() {
			int n = FtpEvent.controlFlag;
			try {
				this.transferFtp.connect();
				this.connected = true;
				int nTransferMode = this.transferFtp.getMode();
				if (0 == n) {
					if (nTransferMode == ASCII) {
						this.transferFtp.setAscii();
					}
					nTransferMode = this.transferFtp.getMode();
					if (0 == n) {
						if (nTransferMode == BINARY) {
							this.transferFtp.setBinary();
						}
						nTransferMode = this.transferFtp.getMode();
						if (0 == n) {
							if (nTransferMode == AUTO) {
								this.transferFtp.setAuto(true);
							}
						}
					}
				}
				Enumeration currentFiles = this.files.elements();
				while (currentFiles.hasMoreElements()) {
					if (this.cancelled) {
						break;
					}
					this.transferFtp.reset();
					this.transferFtp.setDir(this.remoteDir);

					// The local directory is reset as well, because the previous path may have
					// moved it into a subfolder created by makeLocalDir.
					this.transferFtp.setLocalDir(this.localDir);
					String currentFilename = (String) currentFiles.nextElement();
					File currentFile = new File(currentFilename);
					File remoteRootDir = new File(this.remoteDir);
					String remoteRelativePath = FileUtil.relativePath(remoteRootDir,
							currentFile);

					if (remoteRelativePath != null && !(remoteRelativePath.equals(""))) {
						// The relative subfolder is checked before it is created locally, so a
						// remote path cannot place files outside the worker's local directory.
						checkLocalPath(this.transferFtp.getLocalDir(), remoteRelativePath);
						this.transferFtp.setDir(remoteRelativePath);
						this.transferFtp.setLocalDir(this.transferFtp.makeLocalDir(remoteRelativePath));
					}
					try {
						checkLocalPath(this.transferFtp.getLocalDir(), currentFile.getName());
						this.transferFtp.download(currentFile.getName());

						File localFile = new File(this.transferFtp.getLocalDir() + "" + currentFile.getName());

						if (localFile.length() > 0L && this.verifyChecksum
								&& this.sourceFtp.isFeatureSupported(decodedStrings[0])) {
							String remoteFileDir = this.transferFtp.getDir();
							if (!remoteFileDir.endsWith("") && !remoteFileDir.endsWith("")) {
								remoteFileDir = remoteFileDir + "";
							}
							if (!this.transferFtp.checksum(localFile, remoteFileDir + currentFile.getName())) {
								throw new FtpException(decodedStrings[1]);
							}
						}
					} catch (FtpException ex) {
						// Interrupted downloads are skipped silently. Other failures mark the
						// worker, notify FtpErrorListeners with transfer kind 1 and the remote and
						// local paths built from the base folders, and go on with the next path.
						if (this.transferFtp.interrupted()) {
							continue;
						}
						this.failed = true;
						this.errorMessage = ex.getMessage();
						Iterator listeners = Ftp.this.implementation.getListeners().iterator();
						while (listeners.hasNext()) {
							FtpListener localFtpListener = (FtpListener) listeners.next();
							if (localFtpListener instanceof FtpErrorListener) {
								((FtpErrorListener) localFtpListener).error(new FtpErrorEvent(this,
										currentFile.getName(), this.remoteDir + "" + remoteRelativePath,
										this.localDir + File.separator + remoteRelativePath
												+ File.separator + currentFile.getName(),
										1));
							}
						}
						ex.printStackTrace();
					}

					if (0 != n) {
						break;
					}
				}
			} catch (Exception ex) {
				// a failed connect, login or directory change fails the whole item
				this.failed = true;
				this.errorMessage = ex.getMessage();
			} finally {
				this.transferFtp.disconnect();
				this.connected = false;
			}
		}
	}
}
