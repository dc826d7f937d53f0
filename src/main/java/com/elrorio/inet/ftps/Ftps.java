package com.elrorio.inet.ftps;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.Checks;
import com.elrorio.util.log.SwitchableLogger;
import com.elrorio.util.filter.DefaultPatternResolver;
import com.elrorio.util.filter.PatternResolver;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;

/**
 * Provides an interface for communicating with an FTP server, plain or over an SSL/TLS
 * connection.
 */

public class Ftps implements AutoCloseable {

  public static final ConnectionStrategy IMPLICIT_SSL;
  public static final ConnectionStrategy AUTH_TLS;
  public static final ConnectionStrategy AUTH_SSL;
  public static final String CURRENT_DIR = "";
  public static final String UP_DIR;
  public static final int AUTO = 0;
  public static final int ASCII = 1;
  public static final int BINARY = 2;
  private static final int BUFFER_SIZE = 8192;
  private static final FtpFileParser DEFAULT_FILE_PARSER;
  private static final PatternResolver DEFAULT_PROVIDER;
  private static final int DEFAULT_PROXY_PORT = 1080;
  private static final String charsetName;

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
  private SwitchableLogger logger = SwitchableLogger.forLevel(Level.OFF);
  private SSLContext sslContext = null;
  private String characterEncoding = StandardCharsets.US_ASCII.name();
  private String host = null;
  private String password = null;
  private String account = null;
  private String dataHost;
  private String username = null;
  private TransferMode transferMode = new BinaryMode();
  private String[] cipherSuites;
  private volatile boolean transferCancelled = false;
  private boolean passive = true;
  private boolean secureDataChannel = true;
  private int blockTransferSize = BUFFER_SIZE;
  private int dataPort = 0;
  private ServerSocketUtil.PortRange portRange = new ServerSocketUtil.PortRange(0, 0);
  private int retryCount = 0;
  private int modeState;
  private int port = 21;
  private int timeout = 30000;
  private boolean useExtendedCommands = true;
  private boolean debug = false;
  private boolean autoSetup = false;
  private boolean compressionActive = false;
  private DeflaterOutputStream deflaterStream = null;
  private InflaterInputStream inflaterStream = null;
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
  private HandshakeCompletedListener handshakeCompletedListener;

  /**
   * Vector containing tasks for downloading files/directories
   */
  Vector downloadItems = new Vector<>();
  private HashMap<String, FtpsDownloadItem> downloadItemMap = new HashMap<>();
  /**
   * Vector containing tasks for uploading files/directories
   */
  private Vector uploadItems = new Vector<>();
  private HashMap<String, FtpsUploadItem> uploadItemMap = new HashMap<>();
  public static int abortFlag;
  private static final String[] messages;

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

  private abstract class TransferMode {
    private final int code;

    private TransferMode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public abstract long transmit(InputStream in, OutputStream out, String fileName, int bufferSize, long fileSize, long resumeSize) throws FtpException;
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
}
