package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.AS400Parser;
import com.elrorio.inet.ftp.CRCComputer;
import com.elrorio.inet.ftp.FeatRequest;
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
import com.elrorio.inet.ftp.FtpEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.inet.ftp.MLSTRequest;
import com.elrorio.inet.ftp.NTParser;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.ftp.VMSParser;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.Checks;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.FileEnumerator;
import com.elrorio.util.FileUtil;
import com.elrorio.util.IoHelper;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.DefaultPatternResolver;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.log.SwitchableLogger;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * Provides an interface for communicating with an FTP server, plain or over an SSL/TLS
 * connection.
 * <p>
 * This class provides methods to perform various secure file transfer
 * operations using the FTP protocol. This is a secure file transfer client
 * implementation that allows a programmer to include the ability to connect to
 * FTP servers over SSL. It provides a full suite of FTPS
 * client commands such as upload, download, rename, delete, download directory,
 * upload directory, etc.
 * <p>
 * FTPS client facade that keeps connection settings and the data-transfer options. Host, port,
 * credentials, timeout and linger can only change while disconnected (ensureDisconnected). Options
 * such as EPSV, EPRT, buffer sizes, port address and CCC are stored here and also pushed to the
 * live client when one exists.
 */
public class Ftps implements AutoCloseable {
    // *************************************************************************
    // Constants
    // *************************************************************************

  public static final ConnectionStrategy IMPLICIT_SSL;
  public static final ConnectionStrategy AUTH_TLS;
  public static final ConnectionStrategy AUTH_SSL;
  public static final String CURRENT_DIR = "";
    /** The string used to abstract the parent dir. */
    public static final String UP_DIR;
  public static final int AUTO = 0;
  public static final int ASCII = 1;
  public static final int BINARY = 2;
    /**
     * 8 * 1024 is 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
  private static final FtpFileParser DEFAULT_FILE_PARSER;
  private static final PatternResolver DEFAULT_PROVIDER;
    /**
     * 1080 is the usual SOCKS proxy port.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String charsetName;

    /**
     * Static, so it is shared by every instance. Most methods copy it once into a local at entry,
     * so a change during a call has no effect on that call. While it is nonzero, listing loops
     * stop after the first entry.
     */
    public static int abortFlag;
  private static final String[] messages;

    // *************************************************************************
    // Variables
    // *************************************************************************

  private ContextFactory contextFactory = new ContextFactory();
  private String remoteDir = null;
  private String systemType = null;
  private String serverName = null;
  private ConnectionStrategy connectionStrategy = Ftps.AUTH_TLS;
  private File localDir = null;
  private FtpFileParser fileParser = null;
  private FtpsClient client = null;

  /**
   * Listeners used for event notification
   */
  private LinkedList listeners = new LinkedList();

  private FtpsCertificateVerifier certificateVerifier = null;
  private SwitchableLogger logger = SwitchableLogger.create(Level.OFF);
  private SSLContext sslContext = null;
  private String characterEncoding = StandardCharsets.US_ASCII.name();
  // Remote host
  private String host = null;
  private String password = null;
  private String account = null;
  private String dataHost;
  private String username = null;
  private TransferMode transferMode = new BinaryMode();
  private boolean secureDataChannel = true;
  private int blockTransferSize = BUFFER_SIZE; // block size for transfers
  private int dataPort = 0;
  private int retryCount = 0;
    /**
     * Holds the last value accepted by setRepresentation: 0, 1 or 2.
     */
    private int modeState;
  private int port = 21;
  private int timeout = 30000;
  private boolean useExtendedCommands = true;
  private boolean debug = false;
  private boolean autoSetup = false;
  private boolean compressionActive = false;
  // Proxy
  private String proxyUser = null;
  private String proxyPassword = null;
  private String proxyHostname = null;
  private int proxyPort = DEFAULT_PROXY_PORT;
  private String proxyDomain = Ftps.charsetName;
  private int receiveBufferSize = -1;
  private int sendBufferSize = -1;
  private Vector dirListing = null;
  private boolean loggedIn;
  private boolean recursiveListing = false;
  private boolean forceClose = false;
  private boolean autoDetectIpv6 = false;
  private boolean preserveUploadTimestamp = false;
  private boolean preserveDownloadTimestamp = false;
  private TimeZone timeZone = TimeZone.getTimeZone(Ftps.messages[18]);
  private File logFile = null;

  /**
   * Vector containing tasks for downloading files/directories
   */
  Vector downloadItems = new Vector<>();
    private HashMap<String, FtpsDownloadItem> downloadItems2 = new HashMap<>();
    /**
     * Upload items created by the most recent threaded upload, in the order their threads are
     * started.
     */
    private Vector pendingItems = new Vector();
    private HashMap<String, FtpsUploadItem> uploadItems = new HashMap<>();
    private String diskEncoding = null;
    private String wireEncoding = null;
    private String portAddress = null;
    private String currentDir;
    private String[] enabledCiphers;
    private boolean passiveMode = true;
    private boolean shutdownCCC = true;
    private ServerSocketUtil.PortRange dataPortRange = new ServerSocketUtil.PortRange(0, 0);
    private int linger = 0;
    private boolean tcpNoDelay = true;
    private boolean errorOnSizeCommand = false;
    private InflaterInputStream compressInput = null;
    private DeflaterOutputStream compressOutput = null;   // for compressing
    private Vector features = null;
    private boolean useEPSV = false;
    private boolean useEPRT = false;
    private HandshakeCompletedListener handshakeListener;
  /**
   * Volatile so that an abort requested from another thread is seen by the running transfer loops.
   */
  private volatile boolean aborted = false;
    private boolean connecting = false;
    private boolean featuresCommandSuccessful = false;
    private File localFile = null;
    private String clientCertificatePath = null;
    private String domain = null;


  static {
    // Encoded texts: UP_DIR, the default proxy type, then the 47 messages
    String[] encoded = {
        "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 114;
            break;
          case 1:
            key = 108;
            break;
          case 2:
            key = 101;
            break;
          case 3:
            key = 11;
            break;
          default:
            key = 14;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    UP_DIR = decoded[0];
    charsetName = decoded[1];
    String[] strings = new String[47];
    System.arraycopy(decoded, 2, strings, 0, strings.length);
    messages = strings;
    IMPLICIT_SSL = new ImplicitSslStrategy();
    AUTH_TLS = new AuthTlsStrategy();
    AUTH_SSL = new AuthSslStrategy();
    DEFAULT_FILE_PARSER = new MLSDParser();
    DEFAULT_PROVIDER = new DefaultPatternResolver();
  }

  /**
   * Initializes this Ftps object.
   */
  public Ftps() {
    this("", "", "");
  }

  /**
   * Initializes this Ftps object with the specified connection settings.  This
   * constructor will only connect to the default FTP port (21).  If the FTP
   * server runs on a port other than 21, use the constructor:
   * <p>
   * <br>&nbsp;&nbsp;&nbsp;&nbsp;<code>public Ftps(String host, String username, String password, int port)</code>
   *
   * @param host     the host to log into.
   * @param username the username used for the login process.
   * @param password the password used for the login process.
   */
  public Ftps(String host, String username, String password) {
    this(host, username, password, 21);
  }

  /**
   * Initializes this Ftps object with the specified connection settings and
   * account, connecting to the default FTP port (21).
   *
   * @param host     the host to log into.
   * @param username the username used for the login process.
   * @param password the password used for the login process.
   * @param account  the user account name.
   * @see #setAccount
   */
  public Ftps(String host, String username, String password, String account) {
    this(host, username, password, 21);
    setAccount(account);
  }

  /**
   * Initializes this Ftps object with the specified connection settings.  The
   * port parameter specifies which port the FTPS client will connect to.
   *
   * @param host     the host to log into.
   * @param username the username used for the login process.
   * @param password the password used for the login process.
   * @param port     the port the FTP server runs on.
   */
  public Ftps(String host, String username, String password, int port) {
    this(host, port, username, password, new File(""));
  }

  /**
   * Initializes this Ftps object with the specified connection settings and
   * local directory, connecting to the default FTP port (21).
   *
   * @param host     the host to log into.
   * @param username the username used for the login process.
   * @param password the password used for the login process.
   * @param localDir the local directory.
   */
  public Ftps(String host, String username, String password, File localDir) {
    this(host, 21, username, password, localDir);
  }

  private Ftps(String host, int port, String username, String password, File localDir) {
    EnvironmentCheck check = new EnvironmentCheck();
    if (abortFlag == 0) {
      if (!check.isValid()) {
        throw new RuntimeException(check.getMessage());
      }
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.localDir = localDir;
    }
  }

  public synchronized void setTimezone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public synchronized TimeZone getTimeZone() {
    return timeZone;
  }

  public synchronized void setPreserveDownloadTimestamp(boolean preserveTimestamp) {
    this.preserveDownloadTimestamp = preserveTimestamp;
  }

  public synchronized boolean getPreserveDownloadTimestamp() {
    return preserveDownloadTimestamp;
  }

  public synchronized boolean getPreserveUploadTimestamp() {
    return preserveUploadTimestamp;
  }

  public synchronized void setPreserveUploadTimestamp(boolean value) {
    this.preserveUploadTimestamp = value;
  }

  public synchronized void setProxyAuthentication(String username, String password) {
    proxyUser = username;
    proxyPassword = password;
  }

  public synchronized void setAutoDetectIpv6(boolean enable) {
    autoDetectIpv6 = enable;
    FtpsClient client = this.client;
    if (abortFlag == 0) {
      if (client == null) {
        return;
      }
    }
    client.setAutoDetectIpv6(enable);
  }

  public synchronized boolean getAutoDetectIpv6() {
    return autoDetectIpv6;
  }

  public synchronized String getProxyUsername() {
    return proxyUser;
  }

  public synchronized String getProxyPassword() {
    return proxyPassword;
  }

  public synchronized String getProxyHostname() {
    return proxyHostname;
  }

  public synchronized int getProxyPort() {
    return proxyPort;
  }

  public synchronized void setProxyHost(String host, int port) {
    proxyHostname = host;
    proxyPort = port;
  }

  /**
   * Sets the proxy type.
   *
   * @param domain the proxy type.
   */
  public synchronized void setProxyType(String domain) {
    proxyDomain = domain;
  }

  /**
   * Returns the proxy type.
   *
   * @return the proxy type
   */
  public synchronized String getProxyType() {
    return proxyDomain;
  }

  /**
   * Clears the proxy hostname, port, username and password, and resets the
   * proxy type to its default.
   */
  public synchronized void clearProxySettings() {
    setProxyAuthentication(null, null);
    setProxyHost(null, DEFAULT_PROXY_PORT);
    setProxyType(charsetName);
  }

  /**
   * Sets the ASCII transfer mode.
   *
   * @exception FtpException if setting ASCII mode fails.
   */
  public synchronized void setAscii() throws FtpException {
    checkClientClosed();
    setRepresentation(ASCII);
    transferMode = new TextMode();
  }

  /**
   * Sets the file transfer mode to AUTO.  If the <code>auto</code> parameter is
   * false, binary mode is set instead.
   *
   * @param auto the new state used for the file transfer mode.
   * @throws FtpException if the auto mode cannot be set fails.
   */
  public synchronized void setAuto(boolean auto) throws FtpException {
    if (auto) {
      transferMode = new AutoMode();
      if (abortFlag == 0) {
        return;
      }
    }
    setBinary();
  }

  /**
   * Sets the binary transfer mode.
   *
   * @throws FtpException if setting binary mode fails.
   */
  public synchronized void setBinary() throws FtpException {
    checkClientClosed();
    setRepresentation(BINARY);
    transferMode = new BinaryMode();
  }

  /**
   * Sets the number of bytes to send at one time to the server.
   *
   * @param blockSize The block size.
   */
  public synchronized void setBlockTransferSize(int blockSize) {
    Checks.checkAtLeast(blockSize, 0L, messages[1] + blockSize);
    this.blockTransferSize = blockSize;
  }

  public synchronized int getBlockTransferSize() {
    return blockTransferSize;
  }

  public synchronized void setCharacterEncoding(String encoding) {
    characterEncoding = encoding;
  }

  public synchronized String getCharacterEncoding() {
    return characterEncoding;
  }

  /**
   * Sets whether or not to enable compression.
   *
   * @param enable when true, enables compression, otherwise compression
   *               is disabled.
   */
  public synchronized void setCompression(boolean enable) {
    autoSetup = enable;
  }

  public synchronized boolean getCompression() {
    return autoSetup;
  }

  /**
   * Sets the client certificate to use for SSL connections.  This method is used
   * when the server requires client authentication.
   *
   * @param keystore The keystore holding the client certificate's private key and
   *                 full certificate chain.
   * @param password The password for the keystore.
   * @throws FtpException if an FTP error occurs.
   */
  public void setClientCertificates(KeyStore keystore, String password) throws FtpException {
    contextFactory.setKeys(keystore, password);
    sslContext = null;
  }

  public void setClientCertificates(String keystore, String password) throws FtpException {
    contextFactory.setKeys(keystore, password);
    sslContext = null;
  }

  /**
   * Sets the client certificate information to use for SSL connections.  This method is
   * used when the server requires client authentication.  The keystore parameter
   * must be set to the location of a valid keystore file, which will contain
   * the specified client certificate's private key and full certificate chain.
   *
   * @param keystore  The location of a valid keystore file, which contains the
   *                  client certificate's private key and full certificate chain.
   * @param password  The password for the keystore file.
   * @param storeType The keystore type to open.
   * @throws FtpException If an FTP error occurs.
   */
  public void setClientCertificates(String keystore, String password, String storeType) throws FtpException {
    contextFactory.setStoreType(storeType);
    setClientCertificates(keystore, password);
  }

  /**
   * Toggles whether or not the client instance should automatically connect
   * before a command is executed.
   *
   * @param connect when true, a connection is made before a command is
   *                sent (when the client is in a disconnected state).
   */
  public synchronized void setConnectBeforeCommand(boolean connect) {
    client.setConnectBeforeCommand(connect);
  }

  public synchronized boolean getConnectBeforeCommand() {
    return client.getConnectBeforeCommand();
  }

  /**
   * Returns true if this Ftps object is connected to an ftps server.
   *
   * @return true if this Ftps object is connected to an ftps server.
   */
  public synchronized boolean isConnected() {
    int flag = Ftps.abortFlag;
    FtpsClient client = this.client;
    boolean open;
    check: {
      if (flag == 0) {
        if (client == null) {
          open = false;
          break check;
        }
      }
      open = client.isClosed();
      if (flag == 0) {
        open = !open;
      }
    }
    boolean connected = open;
    boolean safetyNoop = false;
    boolean result = connected;
    if (flag == 0) {
      if (result) {
        try {
          noop();
          safetyNoop = true;
          result = connected;
        } catch (FtpException ex) {
          result = ex.getMessage().startsWith("");
          if (flag == 0) {
            if (result) {
              safetyNoop = true;
            }
            result = connected;
          }
        }
      } else {
        result = connected;
      }
    }
    if (flag == 0) {
      if (result) {
        result = safetyNoop;
        if (flag == 0) {
          if (!result) {
            fireEvent(new FtpConnectionLostEvent(this, this.host));
          }
          result = connected;
        }
      } else {
        result = connected;
      }
    }
    if (flag == 0) {
      if (!result) {
        return false;
      }
      result = safetyNoop;
    }
    return result;
  }

  /**
   * Specifies the connection type/strategy to use when establishing sessions.
   * See <code>Ftps.AUTH_TLS</code>, <code>Ftps.AUTH_SSL</code> and
   * <code>Ftps.IMPLICIT_SSL</code>.
   *
   * @param connectionType The user specified connection type.
   */
  public synchronized void setConnectionType(ConnectionStrategy connectionType) {
    Checks.checkNotNull(connectionType);
    this.connectionStrategy = connectionType;
  }

  /**
   * Returns the current connection strategy (the connection type currently in use).
   */
  public synchronized ConnectionStrategy getConnectionType() {
    return connectionStrategy;
  }

  /**
   * Sets the SSLContext to use for SSL negotiations, instead of the one the client
   * would provide itself.
   *
   * @param context a new sslContext.
   */
  public synchronized void setContext(SSLContext context) {
    ensureDisconnected();
    this.sslContext = context;
  }
  /**
   * Returns the list of listeners.
   *
   * @return the list of listeners.
   */
  public synchronized LinkedList getListeners() {
    return listeners;
  }

    public synchronized void setListeners(LinkedList listeners) {
        this.listeners = listeners;
    }

    public void setProtocol(String protocol) {
        contextFactory.setProtocol(protocol);
    }

    public synchronized void setContextKeystoreProvider(String keystoreProvider) {
        contextFactory.setKeystoreProvider(keystoreProvider);
    }

    public synchronized void setContextProtocolProvider(String protocolProvider) {
        contextFactory.setProtocolProvider(protocolProvider);
    }

    public synchronized void setContextAlgorithmProvider(String algorithmProvider) {
        contextFactory.setAlgorithmProvider(algorithmProvider);
    }

    public synchronized String getContextAlgorithmProvider() {
        return contextFactory.getAlgorithmProvider();
    }

    public synchronized String getContextKeystoreProvider() {
        return contextFactory.getKeystoreProvider();
    }

    public synchronized String getContextProtocolProvider() {
        return contextFactory.getProtocolProvider();
    }

    public synchronized void setContextAlgorithm(String algorithm) {
        contextFactory.setAlgorithm(algorithm);
    }

    public synchronized String getContextAlgorithm() {
        return contextFactory.getAlgorithm();
    }

    public synchronized void setContextProtocol(String protocol) {
        contextFactory.setProtocol(protocol);
    }

    public synchronized String getContextProtocol() {
        return contextFactory.getProtocol();
    }

    public synchronized SSLContext getContext() {
        return sslContext;
    }

    /**
     * A single port is stored as a range whose start and end are both that port, so
     * getDataPortStart and getDataPortEnd agree with getDataPort.
     */
    public synchronized void setDataPort(int value) {
        dataPort = value;
        dataPortRange = new ServerSocketUtil.PortRange(value, value);
    }

    public synchronized int getDataPort() {
        return dataPort;
    }

    public synchronized int getDataPortEnd() {
        return dataPortRange.end;
    }

    public synchronized void setDataPortRange(int first, int second) {
        updateDataPortEnd(second);
        updateDataPortStart(first);
    }

    public synchronized int getDataPortStart() {
        return dataPortRange.start;
    }

    /**
     * Only FINEST counts as enabled for getDebug.
     */
    public synchronized void setDebug(boolean enabled) {
        logger.setLevel(enabled ? Level.FINEST : Level.OFF);
    }

    public synchronized boolean getDebug() {
        return logger.getLevel() == Level.FINEST;
    }

    public synchronized void setDebugStream(PrintStream stream) {
        logger.replaceOutput(stream);
    }

    public synchronized PrintStream getDebugStream() {
        return (PrintStream)logger.getOutputStream();
    }

    /**
     * After a successful CWD the directory is read back with PWD, so currentDir holds the server's
     * form of the path, not the argument. A failing CWD throws before currentDir changes or the
     * event fires.
     */
    public synchronized void setDir(String path) throws FtpException {
        Checks.checkNotNull(path);
        checkClientClosed();
        client.changeWorkingDirectory(path);
        currentDir = getDir();
        fireEvent(new FtpChangeDirEvent(this, currentDir));
    }

    /**
     * Takes the text between the first and last double quote of the PWD reply, e.g. 257 "/pub/x"
     * is current gives /pub/x. Quotes doubled inside the path (RFC 959) are left doubled. A reply
     * with no quote gives substring(0, -1), which throws and is rethrown as FtpException.
     */
    public synchronized String getDir() throws FtpException {
        checkClientClosed();
        String response = client.printWorkingDirectory();
        try {
            return response.substring(response.indexOf("\"")+1, response.lastIndexOf("\""));
        } catch(Exception e) {
            throw new FtpException(messages[22], e);
        }
    }

    /**
     * Parses the raw LIST text with fileParser and copies the entries into a Vector. The listeners
     * and the caller then each get their own Enumeration, because one Enumeration can be walked
     * only once. When abortFlag is set, the method returns after the first entry and no event is
     * fired.
     */
    public synchronized Enumeration getDirListing(String path) throws FtpException {
        final int f = Ftps.abortFlag;
        StringReader in = new StringReader(getDirListingAsString(path));
        BufferedReader buf = new BufferedReader(in);
        Vector dirListing = new Vector();
        try {
            Enumeration enumeration = fileParser.parse(buf);
            while(enumeration.hasMoreElements()) {
                dirListing.addElement(enumeration.nextElement());
                if (f != 0) return dirListing.elements();
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        fireEvent(new FtpListingEvent(this, dirListing.elements()));
        return dirListing.elements();
    }

    public synchronized Enumeration getDirListing() throws FtpException {
        return getDirListing("");
    }

    /**
     * Each line, including the last, is followed by the same separator. An empty listing yields an
     * empty string.
     */
    public synchronized String getDirListingAsString(String path) throws FtpException {
        final int f =  Ftps.abortFlag;
        Checks.checkNotNull(path);
        checkClientClosed();
        setupDataConnection();
        Vector lines = readLines(client.list(path));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            buffer.append(lines.elementAt(i)).append(messages[0]);
            if(f!=0) break;
        }
        return buffer.toString();
    }

    /**
     * The listing always comes from the current directory (getDirListing()). The argument is used
     * only to build the name filter.
     */
    public synchronized Enumeration getDirListingRegex(String path) throws FtpException {
        final int f = Ftps.abortFlag;
        PathFilter filter = toFilter(path);
        Vector vector = new Vector();
        Enumeration enumeration = getDirListing();
        for(;enumeration.hasMoreElements();) {
            if(f != 0) return enumeration;
            FtpFile file = (FtpFile)enumeration.nextElement();
            boolean found = filter.accepts(file.getFilename());
            if(f==0&&found){
                vector.add(file);
                continue;
            }if(f != 0) break;
        }
        return vector.elements();
    }

    public synchronized String getDirListingRegexAsString(String pattern) throws FtpException {
        final int f = Ftps.abortFlag;
        StringBuilder sb = new StringBuilder();
        Enumeration enumeration = getDirListingRegex(pattern);
        while (enumeration.hasMoreElements()) {
            FtpFile ftpFile = (FtpFile)enumeration.nextElement();
            sb.append(ftpFile.toString()).append(messages[0]);
            if(f !=0) break;
        }
        return sb.toString();
    }

    public synchronized String getDirListingAsString() throws FtpException {
        return getDirListingAsString("");
    }

    public synchronized void setDirUp() throws FtpException {
        checkClientClosed();
        client.changeToParentDirectory();
        currentDir = getDir();
        fireEvent(new FtpChangeDirEvent(this, currentDir));
    }

    public void setDiskEncoding(String diskEncoding) {
        this.diskEncoding = diskEncoding;
    }

    public String getDiskEncoding() {
        return diskEncoding;
    }

    public void setEnabledCiphers(String[] value) {
        enabledCiphers = value;
    }

    public String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    public synchronized void setErrorOnSizeCommand(boolean enabled) {
        errorOnSizeCommand = enabled;
    }

    public synchronized boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    /**
     * Compares after trimming both sides and matches by prefix, so "MLST" matches "MLST
     * size*;modify*;", and "MD" would match "MDTM". This reads the stored features vector and
     * sends no command.
     */
    public boolean isFeatureSupported(String featureName) {
        final int f = Ftps.abortFlag;
        String name = featureName.trim();
        for (int i = 0; i < features.size(); i++) {
            String feature = features.get(i).toString().trim();
            if(f == 0) {
                boolean found = feature.startsWith(name);
                if (f != 0) return found;
                if (found) return true;
            }if(f != 0) break;
        }
        return false;
    }

    /**
     * Sends FEAT on every call and builds a fresh Vector from the reply. The stored features field
     * is not updated.
     */
    public Enumeration getFeatures() throws FtpException {
        FeatRequest request = new FeatRequest();
        request.execute(new FtpsProtocolInterpreter(client));
        return new Vector(Arrays.asList(request.getFeatures())).elements();
    }

    /**
     * No time zone is set on this formatter or in setFileCreationTime, so the JVM default zone
     * applies. setFileTimestamp uses getTimeZone() instead.
     */
    public synchronized void setFileModificationTime(String filename, Date date) throws FtpException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(messages[34]);
        String time = dateFormatter.format(date);
        issueCommandCheck(messages[43] + time + " " + filename);
    }

    public synchronized void setFileCreationTime(String filename, Date date) throws FtpException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(messages[34]);
        String time = dateFormatter.format(date);
        issueCommandCheck(messages[35] + time + " " + filename);
    }

    /**
     * Shares its command prefix with getFileTimestamp. The set form sends the time and then the
     * name, the get form only the name. Both format with getTimeZone(), so a value written here
     * reads back unchanged.
     */
    public synchronized void setFileTimestamp(String str, Date dt) throws FtpException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(messages[34]);
        dateFormatter.setTimeZone(this.getTimeZone());
        issueCommandCheck(messages[45] + dateFormatter.format(dt) + " " + str);
    }

    /**
     * The second whitespace token of the reply is the timestamp. Fewer than two tokens or an
     * unparsable value raises FtpException carrying the whole reply text.
     */
    public synchronized Date getFileTimestamp(String str) throws FtpException {
        Checks.checkNotNull(str);
        checkClientClosed();
        String response = issueCommandCheck(messages[45] + str);
        StringTokenizer tokens = new StringTokenizer(response);
        try {
            tokens.nextToken(); // status code
            SimpleDateFormat dateFormatter = new SimpleDateFormat(messages[34]);
            dateFormatter.setTimeZone(this.getTimeZone());
            return dateFormatter.parse(tokens.nextToken());
        } catch(Exception e) {
            throw new FtpException(response);
        }
    }

    /**
     * The second reply token is the size, e.g. "213 1048576" gives 1048576. A missing or
     * non-numeric token raises FtpException with the reply text.
     */
    public synchronized long getFilesize(String filename) throws FtpException {
        Checks.checkNotNull(filename);
        checkClientClosed();
        String response = issueCommandCheck(messages[27] + filename);
        StringTokenizer tokens = new StringTokenizer(response);
        try {
            tokens.nextToken(); // expecting status code
            return Long.parseLong(tokens.nextToken());
        } catch(Exception e) {
            throw new FtpException(response);
        }
    }

    public synchronized void setFtpFileParser(FtpFileParser fileParser) {
        Checks.checkNotNull(fileParser);
        this.fileParser = fileParser;
    }

    public FtpFileParser getFtpFileParser() {
        return fileParser;
    }

    public synchronized void setHostname(String hostname) {
        Checks.checkNotNull(hostname);
        ensureDisconnected();
        host = hostname;
    }

    /**
     * Unlike setHostname(String), this only forces a disconnect when b is true. When b is false,
     * the host can change under a live connection.
     */
    public synchronized void setHostname(String hostname, boolean b) {
        Checks.checkNotNull(hostname);
        if(Ftps.abortFlag == 0) {
            if (b) ensureDisconnected();
            host = hostname;
        }
    }

    public synchronized String getHostname() {
        return host;
    }

    /**
     * The data connection is prepared before REST, and REST is sent before RETR because a restart
     * offset applies to the next transfer. An offset of 0 or less sends no REST, so the file is
     * read from the start. FtpException is rethrown as IOException with its message only.
     */
    public synchronized InputStream getInputStream(String filename, long r) throws IOException {
        InputStream input;
        Socket socket;
        try {
            if(Ftps.abortFlag == 0) {
                setupDataConnection();
                if (r > 0L) {
                    client.restart(Long.toString(r));
                }
            }
            socket = client.retrieve(filename);
            input = new DataConnectionInputStream(this, socket);
        } catch(FtpException e) {
            throw new IOException(e.getMessage());
        }
        return input;
    }

    /**
     * Must be 0 or more and can only be set while disconnected.
     */
    public synchronized void setLinger(int value) {
        Checks.checkAtLeast(value, 0L, messages[32] + value);
        ensureDisconnected();
        linger = value;
    }

    public synchronized int getLinger() {
        return linger;
    }

    /**
     * Rejects null, paths that do not exist, and paths that are not directories.
     */
    public synchronized void setLocalDir(File dir) {
        Checks.checkNotNull(dir);
        Checks.checkArgument(dir.exists(), messages[19] + dir);
        Checks.checkArgument(dir.isDirectory(), messages[19] + dir);
        localDir = dir;
    }

    /**
     * Initialised on first use when no directory was set.
     */
    public synchronized File getLocalDir() {
        if(Ftps.abortFlag == 0) {
            if(localDir == null) initLocalDir();
        }
        return localDir;
    }

    public synchronized Enumeration getLocalDirListing() {
        return new FileEnumerator(getLocalDir().toString(), "*", false, true, false);
    }

    /**
     * The MLSD output is always parsed with DEFAULT_FILE_PARSER, not the parser set through
     * setFtpFileParser. Only entries whose name matches the pattern are kept.
     */
    public Enumeration getMachineDirListing(String path, String pattern) throws FtpException {
        final int f = Ftps.abortFlag;
        Socket socket = null;
        BufferedReader buf = null;
        PathFilter filter = toFilter(pattern);
        checkClientClosed();
        setupDataConnection();
        Enumeration listing;
        try {
            socket = client.mlsd(path);
            buf = new BufferedReader(createReader(openDataInput(socket)));
            Vector dirListing = new Vector();
            Enumeration enumeration = DEFAULT_FILE_PARSER.parse(buf);
            while (enumeration.hasMoreElements()) {
                FtpFile ftpFile = (FtpFile)enumeration.nextElement();
                boolean found = filter.accepts(ftpFile.getFilename());
                if (f == 0){
                    if (found) dirListing.addElement(ftpFile);
                    if (f == 0) continue;
                }
                if (f != 0) break;
            }
            fireEvent(new FtpListingEvent(this, dirListing.elements()));
            listing = dirListing.elements();
        } catch(Exception e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // The data side (compressed input, reader, socket) is closed before the pending reply
            // is read. The finally block reads that reply even when parsing threw, so the control
            // connection does not keep an unread reply.
            if(f == 0) {
                if(isSecureDataSession() && compressInput != null) {
                    closeInput();
                }
                IoHelper.closeQuietly(buf);
                IoHelper.closeQuietly(socket);
            }
            readPendingResponse();
        }
        if (Message.flag) {
            Ftps.abortFlag = f + 1;
        }
        return listing;
    }

    public Enumeration getMachineDirListing(String str) throws FtpException {
        return getMachineDirListing(str, null);
    }

    public FtpFile getMachineFileListing(String path) throws FtpException {
        MLSTRequest request = new MLSTRequest();
        request.setFilename(path);
        request.execute(new FtpsProtocolInterpreter(client));
        return request.getFile();
    }

    public synchronized int getMode() {
        return transferMode.getCode();
    }

    public synchronized Enumeration getNameListing(String path) throws FtpException {
        Checks.checkNotNull(path);
        checkClientClosed();
        setupDataConnection();
        return readLines(client.nameList(path)).elements();
    }

    public synchronized Enumeration getNameListing() throws FtpException {
        return getNameListing("");
    }

    /**
     * APPE is used when append is true, STOR otherwise. The caller must close the returned stream
     * so the transfer reply is read off the control connection.
     */
    public synchronized OutputStream getOutputStream(String filename, long r, boolean append) throws IOException {
        try {
            Socket socket = null;
            if(Ftps.abortFlag==0) {
                setupDataConnection();
                if (append) {
                    socket = client.append(filename);
                } else {
                    Ftps ftps = this;
                    socket = ftps.client.store(filename);
                }
            } else {
                socket = client.store(filename);
            }
            Socket socket1 = socket;
            return new Ftps.DataConnectionOutputStream(this, socket1);

        } catch(FtpException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Needs a live client and throws FtpException without one. The setters below instead just
     * store the value when there is no client.
     */
    public void setNATAddress(String address) throws FtpException {
    FtpsClient ftpsClient = client;
    if (Ftps.abortFlag == 0) {
        if (ftpsClient == null) {
            throw new FtpException(messages[15]);
        }
        ftpsClient = client;
    }
        ftpsClient.setNATAddress(address);
   }

    public String getNATAddress() throws FtpException {
        FtpsClient ftpsClient = client;
        if (Ftps.abortFlag == 0) {
            if (ftpsClient == null) {
                throw new FtpException(messages[15]);
            }
            ftpsClient = client;
        }
        return ftpsClient.getNATAddress();
    }

    public HandshakeCompletedListener getSslHandshakeCompletedListener() {
        return handshakeListener;
    }

    public void setSslHandshakeCompletedListener(HandshakeCompletedListener listener) {
        handshakeListener = listener;
        FtpsClient ftpsClient = client;
        if (Ftps.abortFlag == 0) {
            if (ftpsClient == null) {
                return;
            }
            ftpsClient = client;
        }
        ftpsClient.setSslHandshakeCompletedListener(listener);
    }

    public synchronized void setPassive(boolean b) {
        passiveMode = b;
    }

    public synchronized boolean getPassive() {
        return passiveMode;
    }

    public synchronized void setPassword(String pass) {
        Checks.checkNotNull(pass);
        ensureDisconnected();
        password = pass;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPort(int value) {
        ensureDisconnected();
        port = value;
    }

    public synchronized int getPort() {
        return port;
    }

    public void setPortAddress(String s) {
        portAddress = s;
    FtpsClient ftpsClient = client;
    if (Ftps.abortFlag == 0) {
        if (ftpsClient == null) {
            return;
        }
        ftpsClient = client;
    }
        ftpsClient.setPortAddress(portAddress);
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setProtectionLevel(char ch) throws FtpException {
        client.protectionLevel(ch);
    }

    /**
     * Returns -1 when there is no client or no reply yet, since any exception maps to -1.
     */
    public synchronized int getResponseCode() {
        try {
            return client.getLastResponse().getCode();
        } catch(Exception e) {
            return -1;
        }
    }

    public synchronized void setSendBufferSize(int size) {
        sendBufferSize = size;
    FtpsClient ftpsClient = client;
    if (Ftps.abortFlag == 0) {
        if (ftpsClient == null) {
            return;
        }
        ftpsClient = client;
    }
        ftpsClient.setSendBufferSize(sendBufferSize);
    }

    public synchronized void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
        FtpsClient ftpsClient = this.client;
        if (Ftps.abortFlag == 0) {
            if (ftpsClient == null) {
                return;
            }
            ftpsClient = client;
        }
        ftpsClient.setReceiveBufferSize(receiveBufferSize);
    }

    /**
     * Clearing sslContext makes getContext() return null until a context is built again from the
     * new certificates.
     */
    public void setServerCertificates(KeyStore store) throws FtpException {
        contextFactory.setCertificates(store);
        sslContext = null;
    }

    public void setServerCertificates(String keystorePath, String keystorePassword) throws FtpException {
        contextFactory.setCertificates(keystorePath, keystorePassword);
        sslContext = null;
    }

    /**
     * The store type is set first so the keystore is read with that type.
     */
    public void setServerCertificates(String keystorePath, String keystorePassword, String storeType) throws FtpException {
        contextFactory.setStoreType(storeType);
        setServerCertificates(keystorePath, keystorePassword);
    }

    public void setShutdownCCC(boolean shutdownCCC) {
        this.shutdownCCC = shutdownCCC;
    FtpsClient ftpsClient = this.client;
    if (Ftps.abortFlag == 0) {
        if (ftpsClient == null) {
            return;
        }
        ftpsClient = this.client;
    }
        ftpsClient.setShutdownCCC(shutdownCCC);
    }

    public boolean getShutdownCCC() {
        return this.shutdownCCC;
    }

    public synchronized String getSystemType() throws FtpException {
        checkClientClosed();
        return client.system();
    }

    public synchronized void setTimeout(int value) {
        Checks.checkAtLeast(value, 0L, messages[46] + value);
        ensureDisconnected();
        timeout = value;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public synchronized void setUsername(String name) {
        Checks.checkNotNull(name);
        ensureDisconnected();
        username = name;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized void setUseEPSV(boolean useEPSV) {
        this.useEPSV = useEPSV;
        FtpsClient ftpsClient = client;
        if (Ftps.abortFlag == 0) {
            if (ftpsClient == null) {
                return;
            }
            ftpsClient = client;
        }
        ftpsClient.setUseEPSV(useEPSV);
    }

    public synchronized boolean getUseEPSV() {
        return useEPSV;
    }

    public synchronized void setUseEPRT(boolean useEPRT) {
        this.useEPRT = useEPRT;
        FtpsClient ftpsClient = client;
        if (abortFlag == 0) {
            if (ftpsClient == null) {
                return;
            }
            ftpsClient = client;
        }
        ftpsClient.setUseEPRT(useEPRT);
    }

    public synchronized boolean getUseEPRT() {
        return useEPRT;
    }

    public void setWireEncoding(String wireEncoding) {
        this.wireEncoding = wireEncoding;
    }

    public String getWireEncoding() {
        return wireEncoding;
    }

    public void addFtpsCertificateVerifier(FtpsCertificateVerifier verifier) {
        setFtpsCertificateVerifier(verifier);
    }

    public void setFtpsCertificateVerifier(FtpsCertificateVerifier verifier) {
        Checks.checkNotNull(verifier);
        certificateVerifier = verifier;
    }

    public FtpsCertificateVerifier getFtpsCertificateVerifier() {
        return certificateVerifier;
    }

    /**
     * Copy-on-write: the list is cloned and the reference swapped. Code already holding the old
     * list never sees it change while walking it.
     */
    public void addFtpListener(FtpListener listener) {
        Checks.checkNotNull(listener);
        LinkedList linkedList = (LinkedList)listeners.clone();
        linkedList.add(listener);
        synchronized (this) {
            listeners = linkedList;
        }
    }

    /**
     * Only the new password is wrapped in double quotes in the command.
     */
    public synchronized void changePassword(String oldPassword, String newPassword) throws FtpException {
        issueCommandCheck(messages[38] + oldPassword + messages[37] + "\"" + newPassword + "\"");
    }

    /**
     * The local file stream is always closed. A read error, including a missing file, is rethrown
     * as FtpException.
     */
    public synchronized boolean checksum(File file, String expectedChecksum) throws FtpException {
        try(InputStream input = Files.newInputStream(file.toPath())) {
            return verifyChecksum(input, expectedChecksum);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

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
        if (proxyHostname == null) {
            params = new ConnectionParameters(host, port, timeout);
        } else {
            // Proxy settings are used only when proxyHostname is set; otherwise proxyPort, proxyUser,
            // proxyPassword and proxyDomain are ignored.
            params = new ConnectionParameters(host, port, timeout, proxyHostname, proxyPort, proxyUser, proxyPassword, proxyDomain);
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
            enableOptionalFeature();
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
        Checks.checkNotNull(remoteDirPath);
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
        Checks.checkNotNull(remoteFilePath);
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
        Checks.checkNotNull(remoteDirPath);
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
        Checks.checkNotNull(remoteDirPath);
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
        Checks.checkNotNull(command);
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
        Checks.checkNotNull(cmd);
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
        connectionStrategy.authenticate(client, username, password, account);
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
        Checks.checkNotNull(remoteDirPath);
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
        Checks.checkNotNull(localDirPath);
        File newDir = new File(getLocalDir(), localDirPath);
        // The mkdirs result is not checked, so the returned File may not exist; it always resolves
        // against the local directory.
        if (abortFlag == 0 && !newDir.exists()) {
            newDir.mkdirs();
        }
        return newDir;
    }

  public synchronized void mdelete(String paramFiles) throws FtpException {
    PathFilter filter = toFilter(paramFiles);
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
    PathFilter filter = toFilter(paramFiles);
    Enumeration filteredEnum = getDirListing();

    while ((filteredEnum.hasMoreElements()) && !interrupted()) {
      FtpFile file = (FtpFile) filteredEnum.nextElement();
      String filename = file.getFilename();
      boolean isDirectory = file.isDirectory();
      // Directories are never downloaded, even when their name matches the filter.
      boolean toDownload = ((!isDirectory) && filter.accepts(filename));

      if (toDownload) {
        checkLocalPath(filename);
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
    PathFilter filter = toFilter(paramFiles);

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
   * The downloaded file is saved as <code>sourceFilename</code>.
   *
   * @param sourceFilename name to save the downloaded file as
   * @param destFilename name of the remote file to be downloaded
   * @param offset position to resume downloading the file from
   */
  public synchronized File resumeDownload(String sourceFilename, String destFilename, long offset) throws FtpException {

    // If offset = 0, it's the same thing as downloading the file
    // normally.
    if (offset == 0) {
      // With offset zero, the file is simply downloaded in full to sourceFilename.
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

    // An empty remoteName uploads the file under its own local name; any other value is a suffix:
    // the file goes up under its name plus that suffix and is then renamed to its own name.
    if (isRemotePathNull) {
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
        int file = 0, lists = 0, list = 0;
        // Files are dealt round-robin over the per-thread lists. For example, 5 files over 2
        // threads give list 0 files 0, 2 and 4, and list 1 files 1 and 3.
        for(file = 0, lists = clientVector.size(); file < size; file++, list++)
        {
            if(abortFlag != 0)
                break;

            if(list >= lists)
            {
                list = 0;
            }

            Vector items = (Vector) clientVector.get(list);
            items.add(files.get(file));
            clientVector.setElementAt(items, list);
        }


        for(i = 0, lists = clientVector.size(); i < lists; i++)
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
        uploadFiles(emptyDirs, localDir, currentDir);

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
                makeDirs(relativePath);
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
            return localChecksum.equalsIgnoreCase(remoteChecksum);
        }
        catch(Exception ex)
        {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private void closeOutput() {
        try {
            // finish writes any remaining compressed data before close; errors are ignored, and
            // the field is cleared anyway so the next transfer starts with none.
            compressOutput.finish();
            compressOutput.close();
        } catch (Exception ex) {
            // fail silently
        }
        compressOutput = null;
    }


    private void closeInput() {
        try {
            compressInput.close();
        } catch (Exception ex) {
            // fail silently
        }
        // Cleared even when close fails, so a later transfer never reuses this stream.
        compressInput = null;
    }

    private void deleteDirRecursive(String dirname) throws FtpException {
        // save current directory so we can change back to it when done
        String currentDir = this.currentDir;
        setDir(dirname);

        try {
            // plain files are deleted, subdirectories are removed recursively
            FtpFile ftpFile;
            String entry;
            boolean isDir;
            // An empty name lists the directory just entered; "." and ".." entries are skipped so
            // the recursion never climbs into itself or its parent.
            for (Enumeration e = getDirListing(""); e.hasMoreElements();) {
                ftpFile = (FtpFile)e.nextElement();
                entry = ftpFile.getFilename();
                isDir = ftpFile.isDirectory();
                if (!isDir) {
                    deleteFile(entry);
                } else if (!isDotDirectoryEntry(ftpFile)) {
                    deleteDir(entry, true);
                }
            }

        } finally {
            // always ensure that current dir is restored
            setDir(currentDir);
        }
        // remove the directory itself last
        if (!isDotOrUpDir(dirname)) {
            deleteDir(dirname);
        }
    }

    private void retrieveToStream(
            OutputStream outputstream,
            String remoteFilename,
            long offset) throws FtpException {

        checkClientClosed();
        long remoteSize = 0;
        if (transferMode instanceof AutoMode) {
            selectModeForFile(remoteFilename);
        }
        try {
            remoteSize = getFilesize(remoteFilename);
        } catch (FtpException ex) { // check for non-size-compatible servers
            if (errorOnSizeCommand) {
                throw ex;
            }
        }
        setupDataConnection();
        // The restart offset is sent after the data connection is set up and before the retrieve,
        // since the server applies it to the next transfer command.
        if (offset > 0) {
            client.restart(Long.toString(offset));
        }
        Socket socket = client.retrieve(remoteFilename);
        long startTimer = 0;
        long elapsedTime = 0;
        long transferCnt = 0;
        try {
            InputStream inputstream = openDataInput(socket);
            startTimer = System.currentTimeMillis();
            transferCnt = transferMode.transmit(inputstream, outputstream, remoteFilename, 1, remoteSize, offset);
            elapsedTime = (System.currentTimeMillis() - startTimer);
            String lfile = "";
            // With no local file the event carries an empty path.
            if (localFile!=null)
                lfile = localFile.getAbsolutePath();

            //  Notify listeners that file has been transfered
            fireEvent(new FtpDownloadEvent(this, remoteFilename, currentDir, lfile, transferCnt, elapsedTime));

        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // Compressed input is closed before the socket, and the pending reply is read only
            // after both are closed.
            if (isSecureDataSession()) {
                if (compressInput != null) {
                    closeInput();
                }
                IoHelper.closeQuietly(socket);
            } else {
                IoHelper.closeQuietly(socket);
            }
            readPendingResponse();
        }
    }

    /*
     * Fails when there is no client or its connection is closed.
     */
    private void checkClientClosed() {
        if ((client == null) || client.isClosed()) {
            throw new IllegalStateException(messages[36]);
        }
    }

    /*
     * Fails while a connection is open.
     */
    private void ensureDisconnected() {
        if (isConnected())
            throw new IllegalStateException(messages[2]);
    }

    /**
     * Sets the local directory to the canonical working directory,
     * or to "." when that cannot be resolved.
     */
    private void initLocalDir() {
        String dirLoc = ".";
        try {
            dirLoc = new File(".").getCanonicalPath().replace('\\', '/');
        } catch (IOException exception) {
            // dirLoc defaults to "."
        }
        localDir = new File(dirLoc);
    }

    /**
     * Creates the path of each listed local file, relative to rootDir,
     * below the remote directory, returning to remoteDir after each one.
     */
    private void uploadFiles(Vector list, File rootDir, String remoteDir) throws FtpException {
        try {
            Enumeration e = list.elements();
            // Appending the separator makes remoteDir a directory path before it is used with
            // setDir.
            if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
                remoteDir += "/";
            }
            while (e.hasMoreElements()) {
                String filename = (String)e.nextElement();
                String remoteFilename = FileUtil.relativePath(rootDir, new File(filename), false);
                makeDirs(remoteFilename);
                // makeDirs leaves the server inside the deepest created directory, so each entry
                // has to start again from remoteDir.
                setDir(remoteDir);
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage());
        }
    }

    private void makeLocalDirs(Vector list, File rootDir) throws FtpException {
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            String filename = (String)e.nextElement();
            File localFile = new File(filename);
            String relativePath;
            // create each listed directory locally, relative to rootDir
            try {
                relativePath = FileUtil.relativePath(rootDir, localFile, false);
            } catch (IOException exception) {
                throw new FtpException(exception.getMessage());
            }

            // A path equal to rootDir itself gives an empty relative path and is skipped.
            if (relativePath != null && !relativePath.equals("")) {
                makeLocalDir(relativePath);
            }
        }
    }

    private void makeDirs(String dirname) throws FtpException {
        // Creates the given relative path on the server one component
        // at a time, changing into each directory as it goes.
        File fileToAttach = new File(dirname);
        String target = fileToAttach.getParent();
        if (target != null) {
            // reset the directory - maybe its not there yet
            makeDirs(fileToAttach.getParent());
        }
        target = (fileToAttach.getName());
        try {
            if (target != null && !target.equals(""))
                makeDir(target);
        } catch (FtpException exception) {
            // dir probably exists, ignore this exception
        }
        // change into the directory
        setDir(target);
    }

    private static void closeQuietly(RandomAccessFile tunnelOut) {
        try {
            // A null argument throws inside the try and is swallowed like any close error.
            tunnelOut.close();
        } catch (Exception ex) {
            // do nothing
        }
    }

    private synchronized void selectModeForFile(String filename)
            throws FtpException {

        String filetype = new MimetypesFileTypeMap().getContentType(filename);
        try {
            boolean primaryTypeMatches = new MimeType(filetype).getPrimaryType().equals(messages[23]);
            if (primaryTypeMatches) {
                // modeState is switched only when it differs from the state wanted; a MIME type
                // that cannot be parsed ends up as an FtpException.
                if (modeState == 2) {
                    setRepresentation(1);
                }
            } else if (modeState != 2) {
                setRepresentation(2);
            }
        } catch (Exception ex) {

            throw new FtpException(messages[24], ex);
        }
    }

    private void quitQuietly() {
        try {
            client.quit();
        } catch (Exception ex) {
            // fail quietly
        }
    }

    private synchronized void updateDataPortEnd(int end) {
        // Keeps start no greater than end; the range is replaced with a new object, never changed
        // in place.
        if (end < getDataPortStart())
            throw new IllegalArgumentException(messages[28]);
        this.dataPortRange = new ServerSocketUtil.PortRange(this.dataPortRange.start, end);
    }


    private synchronized void updateDataPortStart(int start) {
        if (start > getDataPortEnd())
            throw new IllegalArgumentException(messages[33]);
        this.dataPortRange = new ServerSocketUtil.PortRange(start, this.dataPortRange.end);
    }

    private boolean isSecureDataSession() {
        // connecting is set only by enableOptionalFeature after the server accepts the command.
        return autoSetup && connecting;
    }

    private boolean isLoginWithDomain() {
        // A login counts as having a domain when a domain is set or the user name contains '@';
        // this flag is passed to the passive setup.
        return (domain != null) || ((username != null) && (username.indexOf("@") != -1));
    }

    /*
     * Wraps the connection stream as an InputStreamReader, using the encoding if one is set.
     */
    private InputStreamReader createReader(InputStream in)
            throws FtpException {
        try {
            // A null or empty encoding uses the platform default charset; an unknown name becomes
            // an FtpException.
            if ((characterEncoding != null) && (characterEncoding.length() > 0)) {
                return new InputStreamReader(in, characterEncoding);
            } else {
                return new InputStreamReader(in);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private void setupDataConnection() throws FtpException {
        // passive or active data connection
        if (passiveMode) {
            client.passive(isLoginWithDomain());
        } else {
            client.dataPort(dataPortRange);
        }
    }

    /*
     * Read each line from the data stream.
     */
    private Vector readLines(Socket socket)
            throws FtpException {

        InputStream transfer = null;
        BufferedReader reader = null;
        try {
            transfer = openDataInput(socket);
            reader = new BufferedReader(createReader(transfer));
            Vector list = new Vector();
            String line = reader.readLine();
            while (line != null) {
                list.addElement(line);
                line = reader.readLine();
            }
            return list;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // Compressed input is closed before the reader and socket, and the pending reply is
            // read last so the next command starts clean.
            if (isSecureDataSession()) {
                if (compressInput != null) {
                    closeInput();
                }
            }
            IoHelper.closeQuietly(reader);
            IoHelper.closeQuietly(socket);
            readPendingResponse();
        }
    }

    /*
     * Read any response left hanging on the line.
     */
    private void readPendingResponse() {
        Response lastResponse = client.getLastResponse();
        // A code below 200 is a preliminary FTP reply, so the final reply for the transfer is
        // still unread; consuming it here keeps the next command from reading it as its own reply.
        if (lastResponse.getCode() < 200)
            try {
                this.client.readResponse();
            } catch (FtpException exception) {
                // don't throw an exception if no pending response is found
            }
    }

    /*
     * Get base name from given string, ignoring all but last directory
     * component in the path.
     */
    private synchronized String getBaseName2(String containedName) {
        // Walks back to just after the last '/', so "a/b/c.txt" gives "c.txt" and "x" gives "x";
        // only '/' counts as a separator, and a trailing '/' keeps the whole string.
        int beginIndex = containedName.length() - 1;
        while (beginIndex > 0 && containedName.charAt(beginIndex - 1) != '/') {
            beginIndex--;
        }
        return containedName.substring(beginIndex, containedName.length());
    }

    /*
     * Returns the first token of detailList that contains the base name of
     * partialName, or the last token of detailList when none does or when
     * partialName is null. A trailing dot is removed. Returns "" when
     * detailList is null.
     */
    private synchronized String findMatchingName(
            String detailList, String partialName) {
        String result = "";
        if ((partialName != null) && (detailList != null)) {
            partialName = getBaseName2(partialName);
            StringTokenizer st = new StringTokenizer(detailList);

            // Tokens split on whitespace; the first token containing the base name wins, so for
            // partialName "d/a.txt" the reply "150 FILE: a1b2.txt." has no match and falls back to
            // the last token "a1b2.txt.", which line 431 trims to "a1b2.txt".
            while (st.hasMoreElements() && result.equals("")) {
                String lastName = (String)st.nextElement();
                if (lastName.indexOf(partialName) != -1) {
                    result = lastName;
                }
            }
            if (result.equals("")) {
                st = new StringTokenizer(detailList);
                while (st.hasMoreElements()) {
                    result = (String)st.nextElement();
                }
            }
        } else if ((partialName == null) && (detailList != null)) {
            StringTokenizer st = new StringTokenizer(detailList);
            while (st.hasMoreElements()) {
                result = (String)st.nextElement();
            }
        }
        if (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void enableOptionalFeature() throws FtpException {
        if (!isFeatureSupported(messages[44])) {
            return;
        }
        client.sendCommand(messages[44]);
        readResponse();
        connecting = true;
    }

    private void detectParser() {
        // A parser already set is kept and the server is not asked.
        if (fileParser != null) {
            return;
        }
        try {
            // Only the first token of the system type is compared, ignoring case; an empty reply
            // throws in nextToken and falls through to UnixParser.
            String syst = getSystemType();
            StringTokenizer st = new StringTokenizer(syst);
            String token = st.nextToken();
            boolean hasParser = token.equalsIgnoreCase(messages[29]);
            if (hasParser) {
                setFtpFileParser(new NTParser());
                return;
            }
            hasParser = token.equalsIgnoreCase(messages[30]);
            if (hasParser) {
                setFtpFileParser(new VMSParser());
                return;
            }
            hasParser = token.equalsIgnoreCase(messages[31]);
            if (hasParser) {
                setFtpFileParser(new AS400Parser());
                return;
            }
            // otherwise assume UNIX-style dir listings
            setFtpFileParser(new UnixParser());
        } catch (Exception ex) { // system returned an exception?
            // assume UNIX
            setFtpFileParser(new UnixParser());
        }
    }

    /*
     * Convert byte representation from "src" code page to to "dest" code page.
     */
    private static int convertByte(int bval, String src, String dest)
            throws IOException {
        if ((src != null) && (dest != null) && (src.length() != 0)
                && (dest.length() != 0) && !src.equalsIgnoreCase(dest)) {
            //  Convert only if src is not the same as dest and strings non-null and non-empty
            byte ibytes[] = new byte[1];
            ibytes[0] = (byte)bval;
            // create a RAW character stream from byte
            String tstr = new String(ibytes, Charset.forName(src));
            // create a buffer based on the character stream in dest char set
            ibytes = tstr.getBytes(Charset.forName(dest));
            // Only the first byte of the converted text is kept, and it is the signed byte value,
            // so results from 0x80 upward come back negative.
            bval = ibytes[0];
        }
        return bval;
    }


    /**
     * Uploads the input stream to remoteFilename over a new data connection.
     * With {@code unique} set the server chooses a unique name; otherwise the
     * data are appended when {@code append} is set, or the file is overwritten.
     *
     * @return for unique uploads the name found in the server's reply,
     *         otherwise the server's reply itself
     */
    private String storeFromStream(
            InputStream inputstream, String remoteFilename, boolean append, long restart, long length, boolean unique) throws FtpException {

        Socket soStoreIt = null;

        if (transferMode instanceof AutoMode) {
            selectModeForFile(remoteFilename);
        }

        try {
            setupDataConnection();

            if (unique) {
                soStoreIt = client.storeUnique(remoteFilename);
            } else {
                soStoreIt = (append) ? client.append(remoteFilename) : client.store(remoteFilename);
            }

            OutputStream outputstream = soStoreIt.getOutputStream();

            if (unique) {
                // The name is looked up again after upload2 from whatever reply is last at that
                // point, and that second lookup is what is returned.
                upload2(inputstream, outputstream, findMatchingName(client.getLastResponse().toString(), remoteFilename), restart, length);
                return findMatchingName(client.getLastResponse().toString(), remoteFilename);
            } else {
                upload2(inputstream, outputstream, remoteFilename, restart, length);
            }

            return client.getLastResponse().toString();
        } catch (FtpException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            // Compressed output is finished and closed before the socket, so its last deflated
            // bytes reach the server before the connection ends.
            if (isSecureDataSession()) {
                if (compressOutput != null)
                    closeOutput();

                IoHelper.closeQuietly(soStoreIt);
            } else
                IoHelper.closeQuietly(soStoreIt);

            readPendingResponse();
        }
    }
    // ---- Methods --------------------------------------------------------------------------

    private void upload2(InputStream input, OutputStream output, String name, long numBytes, long resumeFrom) throws
            FtpException {
        int i = abortFlag;
        long startTime = 0;
        long transferred;
        if (i == 0) {
            if (isSecureDataSession()) {
                compressOutput = new DeflaterOutputStream(output);
                startTime = System.currentTimeMillis();
                transferred = this.transferMode.transmit(input, compressOutput, name, 0, numBytes, resumeFrom);
                if (i != 0) {
                    startTime = System.currentTimeMillis();
                    transferred = transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
                }
            } else {
                startTime = System.currentTimeMillis();
                transferred = this.transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
            }
        } else {
            transferred = this.transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
        }
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        String local = "";
        if (i == 0) {
            if (localFile != null) {
                local = localFile.getAbsolutePath();
            }
        }
        fireEvent(new FtpUploadEvent(this, name, currentDir, local , transferred, elapsed));
    }

    public synchronized String getAccount() { return account; }

    public void setAccount(String account) { this.account = account; }

    private PathFilter toFilter(String pattern) throws FtpException {
        try {
            return StringUtils.isNotEmpty(pattern)? DEFAULT_PROVIDER.resolve(pattern) : PathFilter.ACCEPT_ALL;
        } catch (Exception ex) {
            throw new FtpException(ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T { throw (T)(ex); }
    private abstract class TransferMode {

        private final int code;

        private TransferMode(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * Write bytes from input to output stream
         * @param input source of the bytes
         * @param output destination of the bytes
         * @param name file name
         * @param direction upload or download
         * @param numBytes expected size of the transfer
         * @param resumeFrom offset the transfer starts from
         * @return total bytes transmitted.
         */
        public abstract long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException ;
    }

  /**
   * Tells clients how to connect to an FTP server.
   *
   * @see Ftps#setConnectionType(ConnectionStrategy)
   * @see Ftps#AUTH_SSL
   * @see Ftps#AUTH_TLS
   * @see Ftps#IMPLICIT_SSL
   */
  public interface ConnectionStrategy {

    FtpsClient createClient(Ftps ftps, ConnectionParameters params, SSLContext context, String[] ciphers, Logger logger) throws FtpException;

    void authenticate(FtpsClient client, String username, String password, String account) throws FtpException;
  }


    /**
     * Upload stream over one data socket. Closing it also consumes the control-connection reply
     * that follows the transfer.
     */
    private static final class DataConnectionOutputStream extends OutputStream {

        private final Ftps ftps;
        private final OutputStream stream;
        private final Socket socket;

        private DataConnectionOutputStream(Ftps ftps, Socket socket) throws IOException {
            this.ftps = ftps;
            this.socket = socket;
            this.stream = this.socket.getOutputStream();
        }

        /**
         * The stream and socket close first because an FTP server sends its transfer-complete
         * reply only after the upload's data connection ends. An FtpException from that reply is
         * dropped, so a failed transfer status does not make close() throw.
         */
        public void close() throws IOException {
            IoHelper.closeQuietly(stream);
            IoHelper.closeQuietly(socket);
            try {
                ftps.readResponse();
            } catch (FtpException ignored) {}
        }

        public void flush() throws IOException {
            stream.flush();
        }

        public void write(int b) throws IOException {
            stream.write(b);
        }

        public void write(byte[] b) throws IOException {
            stream.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            stream.write(b, off, len);
        }
    }

    private static class ImplicitSslStrategy extends DefaultStrategy {

        private static final String message = "";

        private ImplicitSslStrategy() {
            super();
        }

        @Override
        public void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException {
            int i = abortFlag;
            boolean trusted = true;
            FtpsCertificateVerifier verifier = client.getFtpsCertificateVerifier();
            boolean authorized;
            check: {
                if (i == 0) {
                    // without a verifier the server is trusted
                    if (verifier == null) {
                        authorized = trusted;
                        break check;
                    }
                    verifier = client.getFtpsCertificateVerifier();
                }
                authorized = verifier.authorized();
                if (i == 0) {
                    if (!authorized) {
                        trusted = false;
                    }
                    authorized = trusted;
                }
            }
            if (authorized) {
                super.authenticate(client, userName, password, account);
                try {
                    client.bufferSize();
                    client.protectionLevel('P');
                    return;
                }
                catch (FtpException ex) {
                    if (i == 0) {
                        return;
                    }
                }
            }
            throw new FtpException(message);
        }

        @Override
        public FtpsClient createClient(Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] cipherSuites, Logger log) throws FtpException {
            return FtpsClient.openProtected(ftps, params, sslContext, cipherSuites, log);
        }
    }

    private static class AuthTlsStrategy extends DefaultStrategy {

        private static final String[] strings;
        static {
            String[] result = new String[2];
            String[] target = result;
            int index = 0;
            String encoded = "";
            int state = -1;

            while (true) {
                int current = state;
                char[] chars = encoded.toCharArray();

                for (int idx = 0; chars.length > idx; ++idx) {
                    char ch = chars[idx];
                    byte mask;
                    switch (idx % 5) {
                        case 0: mask = 57; break;
                        case 1: mask = 61; break;
                        case 2: mask = 32; break;
                        case 3: mask = 45; break;
                        default: mask = 123;
                    }
                    chars[idx] = (char) (ch ^ mask);
                }
                String decoded = (new String(chars)).intern();

                switch (current) {
                    case 0:
                        target[index] = decoded;
                        strings = result;
                        break;
                    default:
                        target[index] = decoded;
                        target = result;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
                break;
            }
        }

        private AuthTlsStrategy() {
            super();
        }

        @Override
        public void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException {
            int i = abortFlag;
            client.authorize(strings[1]);
            boolean trusted = true;
            FtpsCertificateVerifier verifier = client.getFtpsCertificateVerifier();
            boolean authorized;
            check: {
                if (i == 0) {
                    // without a verifier the server is trusted
                    if (verifier == null) {
                        authorized = trusted;
                        break check;
                    }
                    verifier = client.getFtpsCertificateVerifier();
                }
                authorized = verifier.authorized();
                if (i == 0) {
                    if (!authorized) {
                        trusted = false;
                    }
                    authorized = trusted;
                }
            }
            if (authorized) {
                super.authenticate(client, userName, password, account);
                client.bufferSize();
                if (i == 0) {
                    try {
                        client.protectionLevel('P');
                    } catch (FtpException ex) {
                        client.protectionLevel('C');
                    }
                    return;
                }
            }
            throw new FtpException(strings[0]);
        }
    }

    private static class DefaultStrategy implements Ftps.ConnectionStrategy
    {

        @Override
        public FtpsClient createClient( Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] protocols, Logger logger ) throws FtpException
        {
            FtpsClient client;
            client = FtpsClient.openPlain( ftps, params, sslContext, protocols, logger );
            return client;
        }

        @Override
        public void authenticate( FtpsClient client, String username, String password, String accountName ) throws FtpException
        {
            if ( client.userName( username ).getCode() > 300 )
            {
                client.password( password );
            }

            if ( accountName != null )
            {
                client.account( accountName );
            }
        }
    }

    private static final class DataConnectionInputStream extends  InputStream {

        private final Ftps ftps;
        private final InputStream stream;
        private final Socket socket;

        private DataConnectionInputStream(Ftps ftps, Socket socket) throws IOException{
            this.ftps = ftps;
            this.socket = socket;
            this.stream = this.socket.getInputStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            IoHelper.closeQuietly(stream);
            IoHelper.closeQuietly(socket);
            try {
                ftps.readResponse();
            }
            catch (FtpException ignored) {}
        }

        @Override
        public void mark(int markLimit) {
            stream.mark(markLimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] buf) throws IOException {
            return stream.read(buf);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            return stream.read(buf, off, len);
        }
        @Override
        public void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }
    }

    private class BinaryMode extends TransferMode {

        private BinaryMode() {
            super(2);
        }

        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            int i = abortFlag;
            byte[] buffer = new byte[blockTransferSize];
            long totalBytes = 0;
            try {
                String local = "";
                File file = localFile;
                if (i == 0) {
                    if (file != null) {
                        file = localFile;
                        local = file.getAbsolutePath();
                    }
                } else {
                    local = file.getAbsolutePath();
                }
                int n = numBytes < 0L ? -1 : numBytes == 0L ? 0 : 1;
                if (i == 0) {
                    if (n == 0) {
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, local, direction, totalBytes + resumeFrom, 0, numBytes));
                    }
                    n = input.read(buffer);
                }
                do {
                    if (n == -1) {
                        return totalBytes;
                    }
                    int next = interrupted() ? 1 : 0;
                    if (i == 0) {
                        if (next != 0) {
                            return totalBytes;
                        }
                        output.write(buffer, 0, n);
                        output.flush();
                        totalBytes += n;
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, local, direction, totalBytes + resumeFrom, n, numBytes));
                        next = input.read(buffer);
                    }
                    n = next;
                } while (i == 0);
                return totalBytes;
            }
            catch (IOException e) {
                if (e instanceof SSLHandshakeException) {
                    return 0;
                }
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    private class AutoMode extends TransferMode {
        private static final String primaryType = "";
        private AutoMode() { super(0); }

        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            TransferMode mode = chooseMode(name);
            return mode.transmit(input, output, name, direction, numBytes, resumeFrom);
        }

        private TransferMode chooseMode(String name) {
            return isTextType(name) ? new TextMode() : new BinaryMode();
        }
        private boolean isTextType(String name) {
            MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
            String mimeType = fileTypeMap.getContentType(name);
            try {
                return new MimeType(mimeType).getPrimaryType().equals(primaryType);
            } catch (MimeTypeParseException ex) {
                return false;
            }
        }
    }

    private class TextMode extends TransferMode {
        private final String[] strings;
        {
            String[] result = new String[2];
            String[] target = result;
            int index = 0;
            String encoded = "";
            int state = -1;

            while (true) {
                int current = state;
                char[] chars = encoded.toCharArray();

                for (int idx = 0; chars.length > idx; ++idx) {
                    char ch = chars[idx];
                    byte mask;
                    switch (idx % 5) {
                        case 0: mask = 8; break;
                        case 1: mask = 43; break;
                        case 2: mask = 109; break;
                        case 3: mask = 119; break;
                        default: mask = 91;
                    }
                    chars[idx] = (char) (ch ^ mask);
                }
                String decoded = (new String(chars)).intern();

                switch (current) {
                    case 0:
                        target[index] = decoded;
                        strings = result;
                        break;
                    default:
                        target[index] = decoded;
                        target = result;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
                break;
            }
        }

        private TextMode() {
            super(1);
        }

        /**
         * Write bytes from input to OutputStream parameter (changing EOL markers byte by byte).
         * @param input  source of the bytes.
         * @param output destination of the bytes.
         * @param name   of file for event notification.
         * @param direction transfer upload/or download (for notification).
         * @param numBytes expected size of the transfer (for notification).
         * @param resumeFrom file offset to start data (for notification).
         * @return total bytes transmitted.
         * @throws FtpException if reading or writing fails.
         */
        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            int i = abortFlag;
            try {
                String eolLocal = System.getProperties().getProperty(strings[0]); // pull from system props
                long totalBytes = 0;
                byte[] eolP = direction == 0? eolLocal.getBytes(StandardCharsets.US_ASCII) : strings[1].getBytes(StandardCharsets.US_ASCII);
                byte[] eolR = direction == 0? strings[1].getBytes(StandardCharsets.US_ASCII) : eolLocal.getBytes(StandardCharsets.US_ASCII);
                if (i == 0) {
                    if (numBytes == 0) {
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, currentDir, direction, totalBytes + resumeFrom, 0, numBytes));
                    }
                }
                // eolPosition is the number of EOL bytes matched so far, 0 no match, yet.
                int eolPosition = 0;
                // progressThreshold is the next totalBytes value at which to flush and fire an event
                long progressThreshold = totalBytes + (long)blockTransferSize;
                ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
                String local = "";
                File file = localFile;
                if (i == 0) {
                    if (file != null) {
                        file = localFile;
                        local = file.getAbsolutePath();
                    }
                } else {
                    local = file.getAbsolutePath();
                }
                byte[] bytes;
                while (true) {
                    int remaining;
                    flush: {
                        finish: {
                            int n;
                            if ((n = input.read()) != -1) {
                                int value = aborted ? 1 : 0;
                                if (i == 0) {
                                    if (value != 0) {
                                        break finish;
                                    }
                                    value = n;
                                }
                                int comparison;
                                compare: {
                                    written: {
                                        if (i == 0) {
                                            if (value == eolP[eolPosition]) {
                                                ++eolPosition;
                                                comparison = eolPosition;
                                                if (i != 0) {
                                                    break compare;
                                                }
                                                if (comparison != eolP.length) {
                                                    break written;
                                                }
                                                // complete EOL marker: write the replacement
                                                byteBuf.write(eolR);
                                                totalBytes += (long)eolR.length;
                                                eolPosition = 0;
                                                if (i == 0) {
                                                    break written;
                                                }
                                            }
                                            value = eolPosition;
                                        }
                                        convert: {
                                            if (i == 0) {
                                                if (value > 0) {
                                                    // partial EOL match: write the matched bytes unchanged
                                                    byteBuf.write(eolP, 0, eolPosition);
                                                    totalBytes += (long)eolPosition;
                                                    eolPosition = 0;
                                                    if (i == 0) {
                                                        break convert;
                                                    }
                                                }
                                                value = direction;
                                            }
                                            if (i == 0) {
                                                if (value == 0) {
                                                    n = convertByte(n, getDiskEncoding(), getWireEncoding());
                                                    if (i != 0) {
                                                        value = convertByte(n, getWireEncoding(), getDiskEncoding());
                                                        n = value;
                                                    }
                                                } else {
                                                    value = convertByte(n, getWireEncoding(), getDiskEncoding());
                                                    n = value;
                                                }
                                            } else {
                                                n = value;
                                            }
                                        }
                                        byteBuf.write(n);
                                        ++totalBytes;
                                    }
                                    comparison = totalBytes < progressThreshold ? -1 : totalBytes == progressThreshold ? 0 : 1;
                                }
                                if (comparison < 0) {
                                    continue;
                                }
                                bytes = byteBuf.toByteArray();
                                output.write(byteBuf.toByteArray());
                                output.flush();
                                byteBuf.reset();
                                notify: {
                                    if (i == 0) {
                                        remaining = hasListeners() ? 1 : 0;
                                        if (i != 0) {
                                            break flush;
                                        }
                                        if (remaining == 0) {
                                            break notify;
                                        }
                                    }
                                    fireEvent(new FtpProgressEvent(this, name, currentDir, local, direction, totalBytes + resumeFrom, bytes.length, numBytes));
                                    progressThreshold = totalBytes + (long)blockTransferSize;
                                }
                                if (i == 0) {
                                    continue;
                                }
                            }
                        }
                        bytes = byteBuf.toByteArray();
                        if (i != 0) {
                            return totalBytes;
                        }
                        if (bytes == null) {
                            break;
                        }
                        remaining = bytes.length;
                    }
                    if (remaining > 0) {
                        output.write(bytes);
                        byteBuf.reset();
                    }
                    break;
                }
                output.flush();
                fireEvent(new FtpProgressEvent(this, name, name, local, direction, totalBytes + resumeFrom, bytes.length, numBytes));
                return totalBytes;
            }
            catch (IOException e) {
                if (e instanceof SSLHandshakeException) {
                    return 0;
                }
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    private class FtpsUploadItem extends Thread
    {
        
        private Ftps ftps = null;

        private Ftps client = null;

        private String remotePath = null;

        private Vector files = null;

        private String remoteDir = null;

        private boolean connected = true;

        private File currentFile = null;

        private File localDir = null;

        private boolean checksumEnabled = false;

        private boolean cancelled = false;

        private boolean failed = false;

        private String errorMessage = null;

        private final String strings[];

        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    int key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = 18;
                        break;

                    case 1:
                        key = 6;
                        break;

                    case 2:
                        key = 27;
                        break;

                    case 3:
                        key = 108;
                        break;

                    default:
                        key = 115;
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }

        private FtpsUploadItem( Ftps ftps, String remotePath, Vector files,
                String remoteDir, File localDir, boolean checksumEnabled)
        {
            this.ftps = ftps;
            this.remotePath = remotePath;
            this.files = files;
            this.remoteDir = remoteDir;
            this.localDir = localDir;
            this.checksumEnabled = checksumEnabled;

            // Setup client based upon existing configuration
            client = new Ftps( ftps.getHostname(), ftps.getUsername(),
                    ftps.getPassword() );

            client.setTimezone( ftps.getTimeZone() );
            client.setPreserveDownloadTimestamp(
                ftps.getPreserveDownloadTimestamp() );
            client.setPreserveUploadTimestamp(
                ftps.getPreserveUploadTimestamp() );
            client.setPassive( ftps.getPassive() );
            client.setPort( ftps.getPort() );
            client.setBlockTransferSize( ftps.getBlockTransferSize() );
            client.setCompression( ftps.getCompression() );
            client.setConnectionType( ftps.getConnectionType() );
            // the same trust, keys and certificate check as the session
            client.contextFactory = ftps.contextFactory;
            client.sslContext = ftps.sslContext;
            client.certificateVerifier = ftps.certificateVerifier;
            client.setDataPortRange( ftps.getDataPortStart(),
                ftps.getDataPortEnd() );
            client.setErrorOnSizeCommand( ftps.getErrorOnSizeCommand() );
            client.setFtpFileParser( ftps.getFtpFileParser() );
            client.setLocalDir( ftps.getLocalDir() );
            client.setLinger( ftps.getLinger() );
            client.setPortAddress( ftps.getPortAddress() );
            client.setProxyAuthentication( ftps.getProxyUsername(),
                ftps.getProxyPassword() );
            client.setProxyHost( ftps.getProxyHostname(),
                ftps.getProxyPort() );
            client.setProxyType( ftps.getProxyType() );
            client.setTimeout( ftps.getTimeout() );
            client.setListeners( ftps.getListeners() );
        }

        public boolean getConnected()
        {
            return connected;
        }

        public void interruptTransfer()
        {
            try
            {
                client.interrupt();
            }
            catch( Exception e )
            {}
        }

        public void cancelTransfer()
        {
            try
            {
                cancelled = true;
                client.interrupt();

            }
            catch( Exception e )
            {}
        }

        public boolean error()
        {
            return failed;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        @Override
        public void run()
        {
            try
            {
                client.connect();
                if ( client.getMode() == 1 )
                {
                    client.setAscii();
                }
                else if ( client.getMode() == 2 )
                {
                    client.setBinary();
                }
                else if ( client.getMode() == 0 )
                {
                    client.setAuto( true );
                }
                connected = true;

                for ( Enumeration e = files.elements();
                    e.hasMoreElements() && ( !cancelled ); )
                {
                    client.reset();
                    client.setDir( remoteDir );
                    currentFile = new File( ( String ) e.nextElement() );

                    String dir = FileUtil.relativePath( localDir, currentFile );
                    if ( dir != null && !dir.equals( "" ) )
                    {
                        // Create this directory on the remote server
                        client.makeDirs( dir );
                    }

                    if ( currentFile.isFile() )
                    {
                        try
                        {
                            client.upload( remotePath, currentFile );
                            boolean verifyChecksum = ( currentFile.length() > 0 );

                            // Verify upload checksum
                            if ( verifyChecksum
                                    && ( checksumEnabled == true
                                    && ftps.isFeatureSupported( strings[1] ) ) )
                            {
                                String remoteFileName = client.getDir();

                                if ( !remoteFileName.endsWith( "" ) )
                                {
                                    if ( !remoteFileName.endsWith( "" ) )
                                    {
                                        remoteFileName += "";
                                    }
                                }

                                // Append file name
                                remoteFileName += currentFile.getName();

                                if ( !client.checksum( currentFile,
                                    remoteFileName ) )
                                {
                                    // Checksum failed for the file
                                    throw new FtpException( strings[0] );
                                }
                            }
                        }
                        catch ( FtpException error )
                        {
                            if ( client.interrupted() )
                            {
                                continue;
                            }
                            failed = true;
                            errorMessage = error.getMessage();

                            // Notify listeners
                            for ( Iterator iterator =
                                Ftps.this.listeners.iterator(); iterator.hasNext(); )
                            {
                                FtpListener object =
                                    ( FtpListener ) iterator.next();
                                if ( object instanceof FtpErrorListener )
                                {
                                    ( ( FtpErrorListener ) object ).error(
                                        new FtpErrorEvent( this,
                                        currentFile.getName(), client.getDir(),
                                        currentFile.getPath(),
                                        0 ) );
                                }

                            }

                            error.printStackTrace();
                        }

                    }
                    
                }

            }
            catch ( Exception error1 )
            {
                // a failed connect or directory change fails the whole item
                failed = true;
                errorMessage = error1.getMessage();
                return;
            }
            finally
            {
                client.disconnect();
                connected = false;

            }
        }
    }

    private class FtpsDownloadItem extends Thread
    {
        private Ftps ftps = null;

        private Ftps client = null;

        private Vector files = null;

        private boolean verifyChecksum = false;

        private String remoteDir = null;

        private File localDir = null;

        private boolean connected = true;

        private boolean cancelled = false;

        private boolean failed = false;

        private String errorMessage = null;

        private final String strings[];

        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    int key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = 100;
                        break;

                    case 1:
                        key = 43;
                        break;

                    case 2:
                        key = 27;
                        break;

                    case 3:
                        key = 47;
                        break;

                    default:
                        key = 53;
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }

        private FtpsDownloadItem( Ftps ftps, Vector files,
                boolean verifyChecksum, String remoteDir, File localDir)
        {
            this.ftps = ftps;
            this.files = files;
            this.verifyChecksum = verifyChecksum;
            this.remoteDir = remoteDir;
            this.localDir = localDir;

            // Setup client based upon existing configuration
            client = new Ftps( ftps.getHostname(), ftps.getUsername(),
                    ftps.getPassword() );
            client.setPreserveDownloadTimestamp(
                ftps.getPreserveDownloadTimestamp() );
            client.setPreserveUploadTimestamp(
                ftps.getPreserveUploadTimestamp() );
            client.setTimezone( ftps.getTimeZone() );
            client.setConnectionType( ftps.getConnectionType() );
            // the same trust, keys and certificate check as the session
            client.contextFactory = ftps.contextFactory;
            client.sslContext = ftps.sslContext;
            client.certificateVerifier = ftps.certificateVerifier;
            client.setPassive( ftps.getPassive() );
            client.setPort( ftps.getPort() );
            client.setBlockTransferSize( ftps.getBlockTransferSize() );
            client.setCompression( ftps.getCompression() );
            client.setDataPortRange( ftps.getDataPortStart(),
                ftps.getDataPortEnd() );
            client.setErrorOnSizeCommand( ftps.getErrorOnSizeCommand() );
            client.setFtpFileParser( ftps.getFtpFileParser() );
            client.setLocalDir( ftps.getLocalDir() );
            client.setLinger( ftps.getLinger() );
            client.setPortAddress( ftps.getPortAddress() );
            client.setProxyAuthentication( ftps.getProxyUsername(),
                ftps.getProxyPassword() );
            client.setProxyHost( ftps.getProxyHostname(),
                ftps.getProxyPort() );
            client.setProxyType( ftps.getProxyType() );
            client.setTimeout( ftps.getTimeout() );
            client.setListeners( ftps.getListeners() );
        }

        public boolean getConnected()
        {
            return connected;
        }

        public void interruptTransfer()
        {
            try
            {
                client.interrupt();
            }
            catch( Exception e )
            {}
        }

        public void cancelTransfer()
        {
            try
            {
                cancelled = true;
                client.interrupt();

            }
            catch( Exception e )
            {}
        }

        public boolean error()
        {
            return failed;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        @Override
        public void run()
        {
            try
            {
                client.connect();
                if ( client.getMode() == 1 )
                {
                    client.setAscii();
                }
                else if ( client.getMode() == 2 )
                {
                    client.setBinary();
                }
                else if ( client.getMode() == 0 )
                {
                    client.setAuto( true );
                }

                connected = true;

                
                for ( Enumeration e = files.elements();
                    e.hasMoreElements() && ( !cancelled ); )
                {
                    client.reset();
                    client.setDir( remoteDir );

                    // Set the initial local download target
                    client.setLocalDir( localDir );

                    File remoteFile = new File( ( String ) e.nextElement() );

                    String remoteDirectory = FileUtil.relativePath(
                        new File( remoteDir ), remoteFile );

                    if ( remoteDirectory != null
                            && !remoteDirectory.equals( "" ) )
                    {
                        // Change into the appropriate directory
                        client.setDir( remoteDirectory );

                        // Set local download path to sub-folder
                        client.setLocalDir( client.makeLocalDir(
                            remoteDirectory ) );
                    }
                    try
                    {
                        client.download( remoteFile.getName() );
                    }
                    catch ( FtpException error )
                    {
                        if ( client.interrupted() )
                        {
                            continue;
                        }

                        failed = true;
                        errorMessage = error.getMessage();

                        // Notify listeners
                        for ( Iterator iterator =
                            Ftps.this.listeners.iterator(); iterator.hasNext(); )
                        {
                            FtpListener object = ( FtpListener ) iterator.next();
                            if ( object instanceof FtpErrorListener )
                            {
                                ( ( FtpErrorListener ) object ).error(
                                    new FtpErrorEvent( this,
                                    remoteFile.getName(),
                                    remoteDir + "" + remoteDirectory,
                                    localDir + File.separator + remoteDirectory
                                    + File.separator + remoteFile.getName(),
                                    1 ) );
                            }

                        }

                        // Failed transfer, just log the error and move on
                        error.printStackTrace();
                        continue;

                    }

                    try
                    {
                        // Determine the local file length on disk
                        boolean verifyChecksum = false;
                        File localFile = new File( client.getLocalDir() + ""
                                + remoteFile.getName() );
                        verifyChecksum = ( localFile.length() > 0 );

                        // Verify download checksum
                        if ( verifyChecksum
                                && this.verifyChecksum == true
                                && ftps.isFeatureSupported( strings[1] ) )
                        {
                            String remoteFileName = client.getDir();

                            if ( !remoteFileName.endsWith( "" ) )
                            {
                                if ( !remoteFileName.endsWith( "" ) )
                                {
                                    remoteFileName += "";
                                }
                            }

                            // Append file name
                            remoteFileName += remoteFile.getName();

                            if ( !client.checksum( localFile, remoteFileName ) )
                            {
                                // Checksum failed for the file
                                throw new FtpException( strings[0] );
                            }
                        }

                    }
                    catch ( FtpException error1 )
                    {
                        if ( client.interrupted() )
                        {
                            continue;
                        }

                        failed = true;
                        errorMessage = error1.getMessage();

                        // Notify listeners
                        for ( Iterator iterator =
                            Ftps.this.listeners.iterator(); iterator.hasNext(); )
                        {
                            FtpListener object =
                                ( FtpListener ) iterator.next();
                            if ( object instanceof FtpErrorListener )
                            {
                                ( ( FtpErrorListener ) object ).error(
                                    new FtpErrorEvent( this,
                                    remoteFile.getName(),
                                    remoteDir + "" + remoteDirectory,
                                    localDir + File.separator + remoteDirectory
                                    + File.separator + remoteFile.getName(),
                                    1 ) );
                            }

                        }

                        // Failed transfer, just log the error and move on
                        error1.printStackTrace();

                    }

                }

            }
            catch ( Exception error1 )
            {
                // a failed connect or directory change fails the whole item
                failed = true;
                errorMessage = error1.getMessage();
                return;
            }
            finally
            {
                client.disconnect();
                connected = false;

            }
        }
    }

    private static class AuthSslStrategy extends Ftps.DefaultStrategy
    {

        private AuthSslStrategy()
        {
        }

        @Override
        public void authenticate( FtpsClient client, String username, String password, String accountName ) throws FtpException
        {
            client.authorize( strings[1] );
            boolean authorized = true;
            if ( client.getFtpsCertificateVerifier() != null )
            {
                authorized = client.getFtpsCertificateVerifier().authorized();
            }
            if ( !authorized )
            {
                throw new FtpException( strings[0] );
            }
            super.authenticate( client, username, password, accountName );
            client.bufferSize();
            try
            {
                client.protectionLevel( 'P' );
            }
            catch ( FtpException ex )
            {
                client.protectionLevel( 'C' );
            }
        }

        private static final String strings[];

        static 
        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    char key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = '`';
                        break;

                    case 1:
                        key = 'E';
                        break;

                    case 2:
                        key = 'z';
                        break;

                    case 3:
                        key = '6';
                        break;

                    default:
                        key = 'I';
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }
    }
}
