/*
 * Runs an FTP or FTPS session over a socket it opens itself, optionally through a SOCKS proxy:
 * commands go out as CRLF-terminated lines, and replies, single or multi-line, are read back and
 * passed to the owning Ftps object's listeners. The raw TCP socket stays in plainSocket, while
 * socket, reader and writer point at whichever layer currently carries control traffic, so AUTH
 * can add TLS and CCC can drop it again. A transfer needs passive() or dataPort() first; these
 * leave passiveAddress or activeSocket set, and transfer consumes that state. The command methods
 * funnel into the synchronized sendRequest, so one thread's command and reply are not interleaved
 * with another's.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.IoHelper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The protocol engine that {@link Ftps} drives: the control connection, plain or over TLS (from
 * the start, or after AUTH), the passive or active data connections, protected by TLS once
 * PROT P is accepted, and the FTP commands. Each reply is handed to the listeners of the Ftps
 * object as an FtpResponseEvent.
 */
public class FtpsClient {

    /**
     * Finds the six numbers h1,h2,h3,h4,p1,p2 of a PASV reply; the port is p1*256+p2.
     */
    private static final Pattern PASV_REPLY = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
    /**
     * Matches an EPSV port such as (|||5001|): one non-digit delimiter repeated three times, then
     * the port and the same delimiter again.
     */
    private static final Pattern EPSV_REPLY = Pattern.compile("\\(([^\\d])\\1\\1(\\d+)\\1\\)");

    private final Ftps ftps;
    private final ConnectionParameters params;
    private final SSLContext context;
    private final String[] cipherSuites;
    private final Logger logger;
    /**
     * The raw TCP socket under any TLS layer, kept so AUTH can wrap it and CCC can return to it.
     */
    private Socket plainSocket;
    /**
     * Either plainSocket itself or an SSLSocket layered on it; isClosed and passive read this one.
     */
    private Socket socket;
    private BufferedReader reader;
    private Writer writer;
    private Response lastResponse;
    /**
     * Set by protectionLevel; while it is true, every new data socket goes through its own TLS
     * handshake.
     */
    private boolean protectData;
    /**
     * Set by passive(), and cleared by dataPort() and after a successful passive connect, so one
     * prepared port serves at most one transfer.
     */
    private InetSocketAddress passiveAddress;
    /**
     * The listener left by dataPort(); every transfer closes and clears it in its finally block,
     * whatever the outcome.
     */
    private ServerSocket activeSocket;
    private boolean connectBeforeCommand;
    private boolean autoDetectIpv6;
    private boolean useEPSV;
    private boolean useEPRT;
    /**
     * The constructor overwrites this default with the Ftps setting.
     */
    private boolean shutdownCCC = true;
    private String portAddress;
    private String natAddress;
    /**
     * Data-socket buffer sizes; zero or less leaves the system default in place.
     */
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private HandshakeCompletedListener handshakeListener;

    private FtpsClient(Ftps ftps, ConnectionParameters params, SSLContext context, String[] cipherSuites, Logger logger) {
        this.ftps = ftps;
        this.params = params;
        this.context = context;
        this.cipherSuites = cipherSuites;
        this.logger = logger;
        // These settings are copied once at creation; afterwards only this client's own setters
        // change them.
        this.handshakeListener = ftps.getSslHandshakeCompletedListener();
        this.useEPSV = ftps.getUseEPSV();
        this.useEPRT = ftps.getUseEPRT();
        this.shutdownCCC = ftps.getShutdownCCC();
        this.autoDetectIpv6 = ftps.getAutoDetectIpv6();
    }

    /**
     * Opens a plain control connection and reads the server's greeting.
     */
    public static FtpsClient openPlain(Ftps ftps, ConnectionParameters params, SSLContext context, String[] cipherSuites, Logger logger) throws FtpException {
        FtpsClient client = new FtpsClient(ftps, params, context, cipherSuites, logger);
        client.open(false);
        return client;
    }

    /**
     * Opens a control connection that is TLS from the start (implicit FTPS) and reads the
     * server's greeting.
     */
    public static FtpsClient openProtected(Ftps ftps, ConnectionParameters params, SSLContext context, String[] cipherSuites, Logger logger) throws FtpException {
        FtpsClient client = new FtpsClient(ftps, params, context, cipherSuites, logger);
        client.open(true);
        return client;
    }

    private void open(boolean secure) throws FtpException {
        try {
            String proxyHost = params.getProxyHost();
            plainSocket = proxyHost == null ? new Socket()
                    : new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, params.getProxyPort())));
            // The connection timeout bounds the connect, and as SO_TIMEOUT it also bounds each
            // later read on the control connection.
            plainSocket.connect(new InetSocketAddress(params.getHost(), params.getPort()), (int) params.getConnectionTimeout());
            plainSocket.setSoTimeout((int) params.getConnectionTimeout());
            if (params.getTcpNoDelay() != null) {
                plainSocket.setTcpNoDelay(params.getTcpNoDelay());
            }
            // With secure set, the handshake completes before any reply is read, so in implicit
            // FTPS even the greeting arrives encrypted.
            useControl(secure ? handshake(plainSocket) : plainSocket);
        } catch (IOException e) {
            // Whatever was opened is closed, so a failed open leaves no socket behind.
            close();
            throw new FtpException(e.getMessage(), e);
        }
        try {
            // The greeting must be below 400; otherwise the connection is closed and the error is
            // rethrown.
            check(nextReply());
        } catch (FtpException e) {
            close();
            throw e;
        }
    }

    private void useControl(Socket control) throws IOException {
        socket = control;
        // The reader and writer are rebuilt on each switch because the old ones are bound to the
        // previous layer's streams.
        reader = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
        writer = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
    }

    private SSLSocket handshake(Socket plain) throws IOException {
        // Layers TLS over the already connected socket; passing true makes closing the TLS socket
        // close the plain one too.
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain,
                params.getHost(), params.getPort(), true);
        ssl.setUseClientMode(true);
        if (cipherSuites != null) {
            ssl.setEnabledCipherSuites(cipherSuites);
        }
        if (handshakeListener != null) {
            ssl.addHandshakeCompletedListener(handshakeListener);
        }
        // Forcing the handshake here makes a failure show at once instead of at the first read or
        // write.
        ssl.startHandshake();
        return ssl;
    }

    // ---- control connection ---------------------------------------------------------------

    /**
     * Sends one command line without reading the reply.
     */
    public synchronized void sendCommand(String command) throws FtpException {
        if (isClosed()) {
            throw new FtpException("Not connected");
        }
        // Any command starting with "PASS " is logged as PASS ****, so the password never reaches
        // the log.
        logger.fine("> " + (command.startsWith("PASS ") ? "PASS ****" : command));
        try {
            // Each command ends with CRLF, and the flush sends it at once because the writer
            // buffers.
            writer.write(command + "\r\n");
            writer.flush();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Reads the next reply, whatever its code.
     */
    synchronized Response nextReply() throws FtpException {
        try {
            String line = reader.readLine();
            // A null line means the stream ended, and fewer than three characters cannot hold a
            // code; both cases close the client before throwing.
            if (line == null || line.length() < 3) {
                close();
                throw new FtpException("Connection closed by the server: " + line);
            }
            StringBuilder text = new StringBuilder(line);
            // A hyphen after the code starts a multi-line reply such as "211-Features", which ends
            // at the first line that starts with the same code and a space, such as "211 End".
            if (line.length() > 3 && line.charAt(3) == '-') {
                String end = line.substring(0, 3) + " ";
                do {
                    line = reader.readLine();
                    if (line == null) {
                        throw new FtpException("Connection closed by the server: " + text);
                    }
                    text.append('\n').append(line);
                } while (!line.startsWith(end));
            }
            // The code is parsed from the last line read, which is the closing line of a
            // multi-line reply; a non-numeric code becomes an FtpException.
            lastResponse = new Response(Integer.parseInt(line.substring(0, 3)), text.toString());
        } catch (IOException | NumberFormatException e) {
            throw new FtpException(e.getMessage(), e);
        }
        logger.fine("< " + lastResponse);
        // Every reply, positive or negative, reaches the listeners before check() sees it.
        ftps.fireEvent(new FtpResponseEvent(ftps, lastResponse.toString()));
        return lastResponse;
    }

    private static Response check(Response response) throws FtpException {
        // Only 4xx and 5xx codes fail; 1xx preliminary replies pass, and transfer depends on that.
        if (response.getCode() >= 400) {
            throw new FtpException(response.toString());
        }
        return response;
    }

    /**
     * Reads the next reply; a negative one (4xx, 5xx) throws.
     */
    public Response readResponse() throws FtpException {
        return check(nextReply());
    }

    /**
     * Sends a command and reads its reply; a negative one (4xx, 5xx) throws.
     */
    public synchronized Response sendRequest(String command) throws FtpException {
        // Synchronized as a pair so that no other thread can read the reply to this command.
        sendCommand(command);
        return readResponse();
    }

    public Response getLastResponse() {
        return lastResponse;
    }

    public Response userName(String userName) throws FtpException {
        return sendRequest("USER " + userName);
    }

    public Response password(String password) throws FtpException {
        return sendRequest("PASS " + password);
    }

    public Response account(String account) throws FtpException {
        return sendRequest("ACCT " + account);
    }

    /**
     * Sends AUTH with the given mechanism and, once the server accepts it, turns the control
     * connection into a TLS connection.
     */
    public synchronized void authorize(String mechanism) throws FtpException {
        // The AUTH reply is read in clear, and the handshake on the raw socket starts only if that
        // reply was positive.
        sendRequest("AUTH " + mechanism);
        try {
            useControl(handshake(plainSocket));
        } catch (IOException e) {
            close();
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Sends CCC: the control connection goes on in clear, after the TLS layer is closed when
     * shutdownCCC is set.
     */
    public synchronized void clear() throws FtpException {
        sendRequest("CCC");
        try {
            // The comparison skips the TLS shutdown when the control connection never used TLS;
            // with shutdownCCC set, the TLS output side is closed before switching to plain.
            if (shutdownCCC && socket != plainSocket) {
                ((SSLSocket) socket).shutdownOutput();
            }
            // Later commands go over the raw socket in clear.
            useControl(plainSocket);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public Response bufferSize() throws FtpException {
        return sendRequest("PBSZ 0");
    }

    /**
     * Sends PROT; with 'P' accepted the data connections that follow are TLS connections.
     */
    public synchronized Response protectionLevel(char level) throws FtpException {
        Response response = sendRequest("PROT " + level);
        // This line is reached only after a positive reply, because sendRequest throws on a
        // negative one; any level but 'P', such as 'C', turns protection off.
        protectData = level == 'P';
        return response;
    }

    public FtpsCertificateVerifier getFtpsCertificateVerifier() {
        return ftps.getFtpsCertificateVerifier();
    }

    public Response representationType(String type) throws FtpException {
        return sendRequest("TYPE " + type);
    }

    public Response restart(String offset) throws FtpException {
        return sendRequest("REST " + offset);
    }

    public Response changeWorkingDirectory(String path) throws FtpException {
        return sendRequest("CWD " + path);
    }

    public Response changeToParentDirectory() throws FtpException {
        return sendRequest("CDUP");
    }

    /**
     * @return the PWD reply, which holds the directory in double quotes
     */
    public String printWorkingDirectory() throws FtpException {
        return sendRequest("PWD").toString();
    }

    /**
     * @return the text of the SYST reply after its code
     */
    public String system() throws FtpException {
        // Drops the three-digit code: "215 UNIX Type: L8" gives "UNIX Type: L8".
        return sendRequest("SYST").toString().substring(3).trim();
    }

    public Response makeDirectory(String path) throws FtpException {
        return sendRequest("MKD " + path);
    }

    public Response removeDirectory(String path) throws FtpException {
        return sendRequest("RMD " + path);
    }

    public Response delete(String path) throws FtpException {
        return sendRequest("DELE " + path);
    }

    public synchronized Response rename(String from, String to) throws FtpException {
        // A failed RNFR throws, so RNTO is never sent.
        sendRequest("RNFR " + from);
        return sendRequest("RNTO " + to);
    }

    public Response noop() throws FtpException {
        return sendRequest("NOOP");
    }

    public Response quit() throws FtpException {
        return sendRequest("QUIT");
    }

    public synchronized boolean isClosed() {
        // True before the connection opens, after close, and after a failed open.
        return socket == null || socket.isClosed();
    }

    public synchronized void close() {
        // Also closes the listener of a pending active transfer, so no stale port stays open.
        IoHelper.closeQuietly(activeSocket);
        IoHelper.closeQuietly(socket);
        IoHelper.closeQuietly(plainSocket);
        activeSocket = null;
    }

    // ---- data connections -----------------------------------------------------------------

    /**
     * Asks the server for a passive data port (EPSV, or PASV); the next transfer connects to it.
     *
     * @param useControlHost connect to the control connection's host instead of the address in
     *                       the reply (a login through a proxy)
     */
    public synchronized void passive(boolean useControlHost) throws FtpException {
        InetAddress controlHost = socket.getInetAddress();
        // EPSV is used when forced or, with autoDetectIpv6, when the control connection is IPv6,
        // because PASV can only carry a four-byte address.
        if (useEPSV || (autoDetectIpv6 && controlHost instanceof Inet6Address)) {
            String reply = sendRequest("EPSV").toString();
            Matcher m = EPSV_REPLY.matcher(reply);
            if (!m.find()) {
                throw new FtpException(reply);
            }
            // An EPSV reply carries only a port, so the data connection goes to the control host.
            passiveAddress = new InetSocketAddress(controlHost, Integer.parseInt(m.group(2)));
            return;
        }
        String reply = sendRequest("PASV").toString();
        // For example, "(h1,h2,h3,h4,19,137)" gives port 19*256+137 = 5001.
        Matcher m = PASV_REPLY.matcher(reply.substring(3));
        if (!m.find()) {
            throw new FtpException(reply);
        }
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        // The address comes from the NAT address if one is set, then from the control host when
        // useControlHost is true, and otherwise from the four numbers the server sent.
        if (natAddress != null) {
            passiveAddress = new InetSocketAddress(natAddress, port);
        } else if (useControlHost) {
            passiveAddress = new InetSocketAddress(controlHost, port);
        } else {
            passiveAddress = new InetSocketAddress(m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4), port);
        }
    }

    /**
     * Listens on a port of the range and tells the server with EPRT, or PORT, to connect to it
     * for the next transfer (active mode).
     */
    public synchronized void dataPort(ServerSocketUtil.PortRange range) throws FtpException {
        // Closes an earlier listener and drops any pending passive address, so the next transfer
        // takes the active path.
        IoHelper.closeQuietly(activeSocket);
        passiveAddress = null;
        try {
            activeSocket = ServerSocketUtil.createServerSocket(range);
            // Bounds how long transfer waits in accept for the server to connect.
            activeSocket.setSoTimeout((int) params.getConnectionTimeout());
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
        InetAddress local = socket.getLocalAddress();
        // When set, portAddress replaces the announced address, but the EPRT protocol number still
        // follows the local socket's family.
        String address = portAddress != null ? portAddress : local.getHostAddress();
        int port = activeSocket.getLocalPort();
        if (useEPRT || (autoDetectIpv6 && local instanceof Inet6Address)) {
            // The protocol number is 1 for IPv4 and 2 for IPv6, as in "EPRT |1|host|5001|".
            sendRequest("EPRT |" + (local instanceof Inet6Address ? 2 : 1) + "|" + address + "|" + port + "|");
        } else {
            // PORT sends the address with commas and the port as two bytes: 5001 gives 19,137.
            sendRequest("PORT " + address.replace('.', ',') + "," + (port >> 8) + "," + (port & 255));
        }
    }

    public Socket retrieve(String path) throws FtpException {
        return transfer("RETR " + path);
    }

    public Socket store(String path) throws FtpException {
        return transfer("STOR " + path);
    }

    public Socket append(String path) throws FtpException {
        return transfer("APPE " + path);
    }

    public Socket storeUnique(String path) throws FtpException {
        return transfer("STOU");
    }

    public Socket list(String path) throws FtpException {
        // An empty path sends the bare command, which lists the current directory.
        return transfer(path.length() == 0 ? "LIST" : "LIST " + path);
    }

    public Socket nameList(String path) throws FtpException {
        return transfer(path.length() == 0 ? "NLST" : "NLST " + path);
    }

    public Socket mlsd(String path) throws FtpException {
        return transfer(path == null || path.length() == 0 ? "MLSD" : "MLSD " + path);
    }

    /**
     * Sends a transfer command over the data connection prepared by passive() or dataPort() and
     * returns that connection once the server's preliminary reply has come. The final reply is
     * left for the caller to read after it has closed the connection.
     */
    private synchronized Socket transfer(String command) throws FtpException {
        Socket data = null;
        try {
            // In passive mode the client connects before sending the command, because the server
            // is already listening on the port it announced.
            if (passiveAddress != null) {
                data = new Socket();
                applyBufferSizes(data);
                data.connect(passiveAddress, (int) params.getConnectionTimeout());
                passiveAddress = null;
            }
            // A 1xx preliminary reply passes here; a 4xx or 5xx reply throws, and the catch closes
            // the data socket.
            sendRequest(command);
            if (data == null) {
                if (activeSocket == null) {
                    throw new FtpException("No data connection was prepared");
                }
                // In active mode the server connects only after the command, so accept comes now
                // and waits up to the connection timeout.
                data = activeSocket.accept();
                applyBufferSizes(data);
            }
            data.setSoTimeout((int) params.getConnectionTimeout());
            // With protection on, the data socket gets its own client-mode handshake, using the
            // same context, cipher suites and listener as the control connection.
            return protectData ? handshake(data) : data;
        } catch (IOException e) {
            IoHelper.closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        } catch (FtpException e) {
            IoHelper.closeQuietly(data);
            throw e;
        } finally {
            // The listener serves one transfer only: it is closed here whether accept succeeded or
            // not, so each active transfer needs a new dataPort().
            IoHelper.closeQuietly(activeSocket);
            activeSocket = null;
        }
    }

    private void applyBufferSizes(Socket data) throws IOException {
        if (sendBufferSize > 0) {
            data.setSendBufferSize(sendBufferSize);
        }
        if (receiveBufferSize > 0) {
            data.setReceiveBufferSize(receiveBufferSize);
        }
    }

    // ---- settings -------------------------------------------------------------------------

    public void setConnectBeforeCommand(boolean connect) {
        connectBeforeCommand = connect;
    }

    public boolean getConnectBeforeCommand() {
        return connectBeforeCommand;
    }

    public void setAutoDetectIpv6(boolean enable) {
        autoDetectIpv6 = enable;
    }

    public void setUseEPSV(boolean useEPSV) {
        this.useEPSV = useEPSV;
    }

    public void setUseEPRT(boolean useEPRT) {
        this.useEPRT = useEPRT;
    }

    public void setShutdownCCC(boolean shutdownCCC) {
        this.shutdownCCC = shutdownCCC;
    }

    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    public void setNATAddress(String address) {
        natAddress = address;
    }

    public String getNATAddress() {
        return natAddress;
    }

    public void setSendBufferSize(int size) {
        sendBufferSize = size;
    }

    public void setReceiveBufferSize(int size) {
        receiveBufferSize = size;
    }

    public synchronized void setSslHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Moves the listener from the current TLS control socket to the new one; handshakes that
        // start later pick it up through handshake().
        if (socket instanceof SSLSocket && handshakeListener != null) {
            ((SSLSocket) socket).removeHandshakeCompletedListener(handshakeListener);
        }
        handshakeListener = listener;
        if (socket instanceof SSLSocket && listener != null) {
            ((SSLSocket) socket).addHandshakeCompletedListener(listener);
        }
    }
}
