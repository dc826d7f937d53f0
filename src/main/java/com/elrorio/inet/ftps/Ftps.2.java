package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FeatRequest;
import com.elrorio.inet.ftp.FtpChangeDirEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.MLSTRequest;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.Checks;
import com.elrorio.util.FileEnumerator;
import com.elrorio.util.IoHelper;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.log.SwitchableLogger;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;

/**
 * FTPS client facade that keeps connection settings and the data-transfer options. Host, port,
 * credentials, timeout and linger can only change while disconnected (ensureDisconnected). Options
 * such as EPSV, EPRT, buffer sizes, port address and CCC are stored here and also pushed to the
 * live client when one exists.
 */
public class Ftps implements AutoCloseable {

    /**
     * Static, so it is shared by every instance. Most methods copy it once into a local at entry,
     * so a change during a call has no effect on that call. While it is nonzero, listing loops
     * stop after the first entry.
     */
    public static int abortFlag;
    private static final String[] messages;

    private static final int BUFFER_SIZE = 8192;
    private static final FtpFileParser DEFAULT_FILE_PARSER;
    private static final PatternResolver DEFAULT_PROVIDER;
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String charsetName;

    private ContextFactory contextFactory = new ContextFactory();
    private String diskEncoding = null;
    private String wireEncoding = null;
    private String portAddress = null;
    private File localDir = null;
    private FtpFileParser fileParser = null;
    private FtpsClient client = null;
    private LinkedList listeners = new LinkedList();
    private FtpsCertificateVerifier certificateVerifier = null;
    private SwitchableLogger logger = SwitchableLogger.create(Level.OFF);
    private SSLContext sslContext = null;
    private String host = null;
    private String password = null;
    private String currentDir;
    private String username = null;
    private TransferMode transferMode = new BinaryMode();
    private String[] enabledCiphers;
    private boolean passiveMode = true;
    private boolean shutdownCCC = true;
    private int dataPort = 0;
    private ServerSocketUtil.PortRange dataPortRange = new ServerSocketUtil.PortRange(0, 0);
    private int linger = 0;
    private int port = 21;
    private int timeout = 30000;
    private boolean tcpNoDelay = true;
    private boolean errorOnSizeCommand = false;
    private InflaterInputStream compressInput = null;
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private Vector features = null;
    private boolean useEPSV = false;
    private boolean useEPRT = false;
    private HandshakeCompletedListener handshakeListener;
    private Vector pendingItems = new Vector();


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
        setDataPortStart(second);
        setDataPortEnd(first);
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
        Checks.checkNotNull((Object) path);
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
        Checks.checkNotNull((Object) path);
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
        PathFilter filter = createFilter(path);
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
        Checks.checkNotNull((Object)str);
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
        Checks.checkNotNull((Object)filename);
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
        Checks.checkNotNull((Object)hostname);
        ensureDisconnected();
        host = hostname;
    }

    /**
     * Unlike setHostname(String), this only forces a disconnect when b is true. When b is false,
     * the host can change under a live connection.
     */
    public synchronized void setHostname(String hostname, boolean b) {
        Checks.checkNotNull((Object)hostname);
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
        PathFilter filter = createFilter(pattern);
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
        Checks.checkNotNull((Object)path);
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
        Checks.checkNotNull((Object)pass);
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
        Checks.checkNotNull((Object)name);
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
}
