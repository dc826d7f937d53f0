package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This abstract class serves as a base class for FTP implementations.
 */
public abstract class FtpImplementation {
    /**
     * The default connection timeout.
     */
    protected static final int DEFAULT_TIMEOUT = 15000 * 2;

    /**
     * The default for keepalive.
     */
    protected static final boolean DEFAULT_KEEPALIVE = false;

    /**
     * The default FTP port.
     */
    protected static final int DEFAULT_FTP_PORT = 21;

    /**
     * The default SFTP port.
     */
    protected static final int DEFAULT_SFTP_PORT = 22;

    /**
     * The default block size.
     */
    private static final int DEFAULT_BLOCK_SIZE = 8 * 1024;

    /**
     * The default socket linger.
     */
    private static final int DEFAULT_LINGER = -1;

    /**
     * The event listeners.
     */
    private Vector listeners = new Vector();

    /**
     * The FTP implementation.
     */
    protected Ftp ftp = null;

    /**
     * The connection timeout.
     */
    protected int timeout = DEFAULT_TIMEOUT;

    /**
     * The keepalive flag.
     */
    protected boolean keepAlive = DEFAULT_KEEPALIVE;

    /**
     * The no delay flag.
     */
    protected boolean tcpNoDelay = true;

    /**
     * The socket linger.
     */
    protected int linger = DEFAULT_LINGER;

    /**
     * The default block transfer size.
     */
    protected int blockSize = DEFAULT_BLOCK_SIZE;

    /**
     * The hostname.
     */
    protected String host = null;

    protected String portAddress = null;

    /**
     * The port.
     */
    protected int port = 0;

    /**
     * The user.
     */
    protected String user = null;

    /**
     * The password.
     */
    protected String password = null;

    /**
     * The account.
     */
    protected String account = null;

    /**
     * The character encoding.
     */
    protected String encoding = null;

    /**
     * The interruped flag.
     */
    protected volatile boolean interrupted = false;

    /**
     * The target file name.
     */
    protected String targetFile = null;

    /**
     * The target path name.
     */
    protected String targetPath = null;

    /**
     * The debug flag.
     */
    protected boolean debug = false;

    /**
     * The debug output stream.
     */
    protected PrintStream debugStream = System.out;

    /**
     * The auto-mode flag.
     */
    protected boolean autoMode = false;

    /**
     * The character encoding used on the wire.
     */
    protected String encodingWire = null;

    /**
     * The character encoding used on disk.
     */
    protected String encodingDisk = null;

    /**
     * The IPv6 detection flag.
     */
    protected boolean autoDetectIpv6 = false;

    private static final int DEFAULT_PROXY_PORT = 1080;

    private static final String DEFAULT_PROXY_TYPE;

    protected String proxyUsername = null;

    protected String proxyPassword = null;

    protected String proxyHostname = null;

    protected int proxyPort = DEFAULT_PROXY_PORT;

    protected String proxyType = DEFAULT_PROXY_TYPE;

    private boolean preserveUploadTimestamp = false;

    private boolean preserveDownloadTimestamp = false;

    private static final String[] decodedStrings;

    static {
        // XOR-decodes the obfuscated strings; the first is the default proxy type
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 124;
                        break;
                    default:
                        key = 60;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = (new String(chars)).intern();
        }
        DEFAULT_PROXY_TYPE = decoded[0];
        String[] strings = new String[6];
        System.arraycopy(decoded, 1, strings, 0, 6);
        decodedStrings = strings;
    }

    private TimeZone timeZone = TimeZone.getTimeZone(decodedStrings[1]);

    /**
     * Sets the FTP implementation to use.
     *
     * @param ftp the FTP implementation
     */
    public synchronized void setFtp(Ftp ftp) {
        if (ftp == null) {
            throw new NullPointerException();
        }

        this.ftp = ftp;
    }

    public synchronized void setTimezone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public synchronized TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Sets the preserve download timestamp flag.
     *
     * @param preserveDownloadTimestamp the preserve download timestamp flag
     */
    public synchronized void setPreserveDownloadTimestamp(boolean preserveDownloadTimestamp) {
        this.preserveDownloadTimestamp = preserveDownloadTimestamp;
    }

    /**
     * Gets the preserve download timestamp flag.
     *
     * @return the preserve download timestamp flag
     */
    public synchronized boolean getPreserveDownloadTimestamp() {
        return preserveDownloadTimestamp;
    }

    /**
     * Gets the preserve upload timestamp flag.
     *
     * @return the preserve upload timestamp flag
     */
    public synchronized boolean getPreserveUploadTimestamp() {
        return preserveUploadTimestamp;
    }

    /**
     * Sets the preserve upload timestamp flag.
     *
     * @param preserveUploadTimestamp the preserve upload timestamp flag
     */
    public synchronized void setPreserveUploadTimestamp(boolean preserveUploadTimestamp) {
        this.preserveUploadTimestamp = preserveUploadTimestamp;
    }

    /**
     * Sets the IPv6 detection flag.
     *
     * @param autoDetectIpv6 the IPv6 detection flag
     */
    public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6) {
        this.autoDetectIpv6 = autoDetectIpv6;
    }

    /**
     * Gets the IPv6 detection flag.
     *
     * @return the IPv6 detection flag
     */
    public synchronized boolean getAutoDetectIpv6() {
        return autoDetectIpv6;
    }

    /**
     * Gets the host.
     *
     * @return the host
     */
    public synchronized String getHost() {
        return (host);
    }

    /**
     * Gets the account.
     *
     * @return the account
     */
    public synchronized String getAccount() {
        return account;
    }

    /**
     * Sets the automode flag.
     *
     * @param auto the automode flag
     */
    public synchronized void setAuto(boolean auto) {
        this.autoMode = auto;
    }

    /**
     * Sets the host.
     *
     * @param host the host
     */
    public synchronized void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the account.
     *
     * @param account the account
     */
    public synchronized void setAccount(String account) {
        this.account = account;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public synchronized int getPort() {
        return (port);
    }

    /**
     * Sets the port.
     *
     * @param port the port
     */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public synchronized String getUser() {
        return (user);
    }

    /**
     * Sets the user name.
     *
     * @param user the user name
     */
    public synchronized void setUser(String user) {
        this.user = user;
    }

    /**
     * Sets whether the EPSV command should be used.
     *
     * @param flag the flag
     */
    public abstract void setUseEPSV(boolean flag);

    /**
     * Gets whether EPSV is used.
     *
     * @return the EPSV flag
     */
    public abstract boolean getUseEPSV();

    /**
     * Sets whether the EPRT command should be used.
     *
     * @param flag the flag
     */
    public abstract void setUseEPRT(boolean flag);

    /**
     * Gets whether EPRT is used.
     *
     * @return the EPRT flag
     */
    public abstract boolean getUseEPRT();

    /**
     * Gets the password.
     *
     * @return the password
     */
    public synchronized String getPassword() {
        return (password);
    }

    /**
     * Sets the password.
     *
     * @param password the password
     */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the timeout.
     *
     * @return the timeout
     */
    public synchronized int getTimeout() {
        return (timeout);
    }

    /**
     * Sets the timeout.
     *
     * @param timeout the timeout
     */
    public synchronized void setTimeout(int timeout) {
        this.timeout = (timeout > 0) ? timeout : 0;
    }

    /**
     * Sets the socket linger.
     *
     * @param linger the linger
     */
    public synchronized void setLinger(int linger) {
        this.linger = linger;
    }

    /**
     * Gets the linger.
     *
     * @return the linger
     */
    public synchronized int getLinger() {
        return (linger);
    }

    /**
     * Sets the keepalive flag.
     *
     * @param flag the keepalive flag
     */
    public synchronized void setKeepAlive(boolean flag) {
        this.keepAlive = flag;
    }

    /**
     * Gets the keepalive flag.
     *
     * @return the keepalive flag
     */
    public synchronized boolean getKeepAlive() {
        return (keepAlive);
    }

    /**
     * Gets the no delay flag.
     *
     * @return the no delay flag
     */
    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * Sets the no delay flag.
     *
     * @param flag the no delay flag
     */
    public void setTcpNoDelay(boolean flag) {
        this.tcpNoDelay = flag;
    }

    /**
     * Gets the character encoding used on disk; same as getDiskEncoding().
     *
     * @return the character encoding (on disk)
     */
    public synchronized String getEncoding() {
        return getDiskEncoding();
    }

    /**
     * Sets the character encoding used on disk; same as setDiskEncoding().
     *
     * @param encoding the character encoding (on disk)
     */
    public synchronized void setEncoding(String encoding) {
        setDiskEncoding(encoding);
    }

    /**
     * Sets whether an error should be thrown when the SIZE cmmand fails.
     */
    public abstract void setErrorOnSizeCommand(boolean flag);

    /**
     * Gets whether an error should be thrown when the SIZE command fails.
     */
    public abstract boolean getErrorOnSizeCommand();

    /**
     * Gets the interrupted flag.
     *
     * @return the interrupted flag
     */
    public boolean interrupted() {
        return (interrupted);
    }

    /**
     * Unblocks and interrupts the blocked transfer.
     */
    public void interrupt() {
        this.interrupted = true;
    }

    /**
     * This should be called before the next transfer.
     */
    public void reset() {
        this.interrupted = false;
    }

    /**
     * Opens the FTP connection.
     *
     * @throws FtpException if the connection cannot be opened
     */
    public abstract void connect()
            throws FtpException;

    /**
     * Sets the connection port for made from the remote machine to the local machine.
     */
    public abstract void setDataPort(int port);

    /**
     * Gets the connection port for made from the remote machine to the local machine.
     */
    public abstract int getDataPort();

    /**
     * Sets whether the connection is made before the command is issued.
     */
    public abstract void setConnectBeforeCommand(boolean flag);

    /**
     * Gets whether the connection is made before the command is issued.
     */
    public abstract boolean getConnectBeforeCommand();


    /**
     * Start port for data connection
     *
     * @return int dataPortStart
     */
    public abstract int getDataPortStart();

    /**
     * End port for data connection
     *
     * @return int dataPortEnd
     */
    public abstract int getDataPortEnd();

    public abstract void setDataPortStart(int portStart);

    public abstract void setDataPortEnd(int portEnd);


    /**
     * Opens the FTP connection.
     *
     * @param issueFeat whether the FEAT command should be issued as soon as the control connection is established.
     * @throws FtpException if the connection cannot be opened
     */
    public abstract void connect(boolean issueFeat)
            throws FtpException;

    /**
     * Log into an existing connection.
     */
    public abstract void login()
            throws FtpException;

    /**
     * Changes the password.
     */
    public abstract void changePassword(String account, String password)
            throws FtpException;

    /**
     * Closes the connection.
     */
    public abstract void disconnect();

    /**
     * Gets the connected flag.
     *
     * @return the connected flag
     */
    public abstract boolean isConnected();

    /**
     * Sends a command to the FTP server.
     *
     * @param command the command
     * @return the response string
     * @throws FtpException if the command cannot be sent
     */
    public abstract String issueCommand(String command)
            throws FtpException;

    /**
     * Sends a command to the FTP server and checks the response.
     *
     * @param command the command
     * @return the response
     * @throws FtpException if the command cannot be sent
     */
    public abstract String issueCommandCheck(String command)
            throws FtpException;

    /**
     * Returns whether the command is supported.
     *
     * @param command the command to check for supportedness
     * @return the supported flag
     */
    public abstract boolean isFeatureSupported(String command);

    /**
     * Uploads a file using the supplied InputStream.
     */
    public abstract String upload(InputStream inputstream, String path, boolean append, long skip, long size, boolean delete)
            throws FtpException;

    /**
     * Downloads a file to the target OutputStream.
     */
    public abstract void download(OutputStream outputstream, String path, long size)
            throws FtpException;

    /**
     * Returns an InputStream used for performing a download.
     */
    public abstract InputStream getInputStream(String path, long size)
            throws FtpException;

    /**
     * Returns an OutputStream used for performing an upload.
     */
    public abstract OutputStream getOutputStream(String path, boolean append, long size)
            throws FtpException;

    /**
     * Performs an upload, generating a unique filename.
     */
    public abstract String uploadUnique(InputStream inputstream, String path)
            throws FtpException;

    /**
     * Gets the size of the specified file.
     *
     * @param path the path to get the size of
     * @return the size of the file
     */
    public abstract long getFileSize(String path)
            throws FtpException;

    /**
     * Gets the time stamp of the specified file.
     *
     * @param path the path to get the time stamp of
     * @return the file time stamp
     * @throws FtpException if an error occurs during the operation
     */
    public abstract Date getFileTimeStamp(String path) throws FtpException;

    /**
     * Sets the creation time of the specified file.
     *
     * @param path the path of the file
     * @param time the file creation time
     * @throws FtpException if an error occurs during the operation
     */
    public abstract void setFileCreationTime(String path, Date time) throws FtpException;

    /**
     * Sets the modification time of the specified file.
     *
     * @param path the path of the file
     * @param time the file modification time
     * @throws FtpException if an error occurs during the operation
     */
    public abstract void setFileModificationTime(String path, Date time) throws FtpException;

    /**
     * Deletes a file.
     */
    public abstract void deleteFile(String path)
            throws FtpException;

    /**
     * Renames a file.
     */
    public abstract void renameFile(String oldPath, String newPath)
            throws FtpException;

    /**
     * Gets the current directory listing.
     *
     * @return a Vector containing FtpFile objects
     */
    public abstract Vector getDirListing(String path)
            throws FtpException;

    /**
     * Gets the name listing.
     */
    public abstract Vector getNameListing(String path)
            throws FtpException;

    /**
     * Gets the current directory.
     */
    public abstract String getDir()
            throws FtpException;

    /**
     * Sets the current directory.
     */
    public abstract void setDir(String path)
            throws FtpException;

    /**
     * Moves up one directory.
     */
    public abstract void dirUp()
            throws FtpException;

    /**
     * Creates a new directory.
     */
    public abstract void makeDir(String path)
            throws FtpException;

    /**
     * Deletes an existing directory.
     */
    public abstract void deleteDir(String path, boolean recurse)
            throws FtpException;

    /**
     * Gets the current directory listing.
     *
     * @return the directory listing as a string
     */
    public synchronized String getDirListingAsString(String path)
            throws FtpException {
        StringBuffer buffer = new StringBuffer();
        Vector data = getDirListing(path);

        for (int i = 0; i < data.size(); i++) {
            buffer.append(data.elementAt(i).toString()).append(decodedStrings[3]);
        }

        return (buffer.toString());
    }

    /**
     * Gets the machine-readable information about the specified path.
     *
     * @return an FtpFile object containing information on the file
     * @throws FtpException if the information cannot be retrieved
     */
    public abstract FtpFile getMachineFileListing(String path)
            throws FtpException;

    /**
     * Gets the machine-readable directory listing.
     *
     * @return a Vector containing FtpFile objects
     * @throws FtpException if the listing cannot be retrieved
     */
    public abstract Vector getMachineDirListing(String path)
            throws FtpException;

    /**
     * Gets the machine-readable directory listing.
     *
     * @return a Vector containing FtpFile objects
     * @throws FtpException if the listing cannot be retrieved
     */
    public abstract Vector getMachineDirListing(String path, String format)
            throws FtpException;

    /**
     * Gets the server's supported features listing.
     *
     * @return the FEAT Vector
     * @throws FtpException if the command fails or is not supported
     */
    public abstract Vector getFeatures()
            throws FtpException;

    /**
     * Gets the server's system type.
     *
     * @return the system type string
     * @throws FtpException if the information cannot be retrieved
     */
    public abstract String getSystemType()
            throws FtpException;

    /**
     * Sends a no-op command to the server.
     */
    public abstract String noop()
            throws FtpException;

    /**
     * Gets the transfer mode.
     *
     * @return the transfer mode
     */
    public abstract int getTransferMode();

    /**
     * Sets the transfer mode.
     *
     * @param mode the transfer mode
     */
    public abstract void setTransferMode(int mode)
            throws FtpException;

    /**
     * Gets the current passive mode flag.
     *
     * @return the passive mode flag
     */
    public abstract boolean isPassive();

    /**
     * Sets the passive mode flag.
     *
     * @param flag the passive mode flag
     */
    public abstract void setPassive(boolean flag);

    /**
     * Sets the NAT address to use with passive mode.
     *
     * @param address the address; null if the NAT address should not be used
     * @throws FtpException if the address is unparseable
     */
    public abstract void setNATAddress(String address)
            throws FtpException;

    /**
     * Gets the NAT address.
     *
     * @return the NAT address; null if NAT is not enabled
     */
    public abstract String getNATAddress();

    /**
     * Sets the compression flag.
     *
     * @param flag the compression flag
     */
    public abstract void setCompression(boolean flag);

    /**
     * Gets the compression flag.
     *
     * @return the compression flag
     */
    public abstract boolean getCompression();

    /**
     * Gets the response code from the FTP server.
     *
     * @return the response code
     */
    public abstract int getResponseCode();

    /**
     * Gets the block transfer size.
     */
    public synchronized int getBlockTransferSize() {
        return (blockSize);
    }

    /**
     * Sets the block transfer size.
     */
    public synchronized void setBlockTransferSize(int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException(decodedStrings[0] + blockSize);
        }

        this.blockSize = blockSize;
    }

    /**
     * Gets the debug flag.
     */
    public synchronized boolean getDebug() {
        return (debug);
    }

    /**
     * Sets the debug flag.
     */
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Gets the debug print stream.
     */
    public synchronized PrintStream getDebugStream() {
        return debugStream;
    }

    /**
     * Sets the debug print stream.
     */
    public synchronized void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * Adds an FTP listener.
     */
    public void addListener(FtpListener listener) {
        Vector newVector = (Vector) listeners.clone();
        newVector.addElement(listener);
        synchronized (this) {
            listeners = newVector;
        }
    }

    /**
     * Removes an FTP listener.
     */
    public void removeListener(FtpListener listener) {
        Vector newVector = (Vector) listeners.clone();
        newVector.removeElement(listener);
        synchronized (this) {
            listeners = newVector;
        }
    }

    public synchronized Vector getListeners() {
        return listeners;
    }

    public synchronized void setListeners(Vector listeners) {
        this.listeners = listeners;
    }

    /**
     * Sets the upload target file name.
     *
     * @param targetFile the upload target file name
     */
    public synchronized void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    /**
     * Sets the upload target path name.
     *
     * @param targetPath the upload target path name
     */
    public synchronized void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Dispatches an event to the listeners.
     */
    protected synchronized void fireEvent(FtpEvent event) {
        for (FtpListener listener : (Vector<FtpListener>) listeners) {
            event.accept(listener);
        }
    }

    /**
     * Check listeners
     *
     * @return true if has listeners
     */
    protected synchronized boolean hasListeners() {
        return listeners.size() > 0;
    }

    /**
     * Gets an InputStreamReader configured for reading data from
     * the FTP server.
     */
    protected synchronized InputStreamReader getInputStreamReader(InputStream inputstream)
            throws FtpException {
        try {
            if ((encodingWire == null) || (encodingWire.length() <= 0)) {
                return new InputStreamReader(inputstream, StandardCharsets.UTF_8);
            } else {
                return new InputStreamReader(inputstream, encodingWire);
            }
        } catch (Exception exc) {
            throw new FtpException(exc.getMessage(), exc);
        }
    }

    /**
     * Gets an OutputStreamWriter configured for writing data to the
     * FTP server.
     */
    protected synchronized OutputStreamWriter getOutputStreamWriter(OutputStream outputstream)
            throws FtpException {
        try {
            if ((encodingWire == null) || (encodingWire.length() <= 0)) {
                return new OutputStreamWriter(outputstream, StandardCharsets.UTF_8);
            } else {
                return new OutputStreamWriter(outputstream, encodingWire);
            }
        } catch (UnsupportedEncodingException exc) {
            throw new FtpException(exc.getMessage(), exc);
        }
    }

    /**
     * Prints the message if debugging is enabled.
     */
    protected synchronized void debugPrint(String message) {
        if (debug) {
            if ((message == null) || (message.trim().length() == 0)) {
                return;
            }

            // Messages with this prefix are replaced by a fixed line
            if (message.startsWith(decodedStrings[5])) {
                debugStream.println(decodedStrings[4]);
            } else {
                debugStream.println(message);
            }
        }
    }

    /**
     * Skips to a position in the InputStream.
     *
     * @param inputstream the InputStream to skip
     * @param position    the position to skip to
     * @throws FtpException if the position cannot be reached
     */
    protected void skip(InputStream inputstream, long position)
            throws FtpException {
        try {
            for (long skipped; position > 0; position -= skipped) {
                skipped = inputstream.skip(position);
                if (skipped <= 0) {
                    if (inputstream.read() == -1) {
                        throw new FtpException("Stream ends before the resume position");
                    }
                    skipped = 1;
                }
            }
        } catch (IOException exc) {
            throw new FtpException(exc.getMessage(), exc);
        }
    }

    /**
     * Recursively deletes a directory.
     *
     * @param path the path to delete
     * @throws FtpException if the command fails
     */
    protected synchronized void deleteDirRecursive(String path)
            throws FtpException {
        String currentPath = getDir();
        setDir(path);

        try {
            Vector listing = getDirListing("");

            for (int i = 0; i < listing.size(); i++) {
                FtpFile info = (FtpFile) listing.elementAt(i);
                String filename = info.getFilename();
                boolean isDir = info.isDirectory();

                if (!isDir) {
                    deleteFile(filename);
                } else if (!filename.equals("")) {
                    if (!filename.equals(decodedStrings[2])) {
                        deleteDir(filename, true);
                    }
                }
            }
        } finally {
            setDir(currentPath);
        }

        if (!path.equals("")) {
            if (!path.equals(decodedStrings[2])) {
                deleteDir(path, false);
            }
        }
    }

    /**
     * Gets the character encoding used on disk.
     *
     * @return the character encoding used on disk.
     */
    public String getDiskEncoding() {
        return encodingDisk;
    }

    /**
     * Sets the character encoding used on disk.
     *
     * @param encoding the encoding string
     */
    public void setDiskEncoding(String encoding) {
        this.encodingDisk = encoding;
    }

    /**
     * Gets the character encoding used for network traffic.
     *
     * @return the character encoding used on network.
     */
    public String getWireEncoding() {
        return encodingWire;
    }

    /**
     * Sets the character encoding used for network traffic.
     *
     * @param encoding the encoding string
     */
    public void setWireEncoding(String encoding) {
        this.encodingWire = encoding;
    }

    /**
     * Gets the port address.
     *
     * @return the portAddress
     */
    public String getPortAddress() {
        return portAddress;
    }

    /**
     * Sets the port address.
     *
     * @param portAddress the portAddress to set
     */
    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    /**
     * Sets the proxy authentication parameters.
     *
     * @param username the username
     * @param password the password
     */
    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public String getProxyHostname() {
        return this.proxyHostname;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getProxyType() {
        return this.proxyType;
    }

    public void setProxyHost(String hostname, int port) {
        this.proxyHostname = hostname;
        this.proxyPort = port;
    }

    /**
     * Sets the proxy type.
     *
     * @param type the proxy type
     */
    public void setProxyType(String type) {
        this.proxyType = type;
    }

    /**
     * Clears all of the proxy settings.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    public abstract void readResponse() throws FtpException;

    public abstract void setSendBufferSize(int sendBufferSize);

    public abstract void setReceiveBufferSize(int receiveBufferSize);
}
