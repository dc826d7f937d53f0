package com.elrorio.inet.pop;

import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.ipclient.IpClientEvent;
import com.elrorio.inet.ipclient.IpClientListener;
import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.util.MD5;
import com.elrorio.util.LineReader;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketTransportOptions;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POP3 client (RFC 1939): logs in with USER/PASS or APOP, counts, retrieves and deletes the messages of the mailbox.
 * Deletions take effect when the client disconnects.
 */
public class Pop {

    /** Logs in with USER and PASS. */
    public static final int AUTH_PASS = 0;

    /** Logs in with APOP, from the time stamp of the server's greeting. */
    public static final int AUTH_APOP = 1;

    public static final int DEFAULT_PORT = 110;

    protected transient TransportConnection2 connection;
    protected transient BufferedInputStream in;
    protected transient PrintWriter out;
    protected String hostname;
    protected int port = DEFAULT_PORT;
    protected int timeout = 30 * 1000;
    protected String username;
    protected String password;
    protected int authMode = AUTH_PASS;
    protected boolean debug;
    protected String proxyHostname;
    protected int proxyPort = 1080;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyType;

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
     * while being told, and threads need no lock to register.
     */
    private final List<IpClientListener> listeners = new CopyOnWriteArrayList<IpClientListener>();

    public Pop() {
    }

    public Pop(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param authMode {@link #AUTH_PASS} or {@link #AUTH_APOP}
     */
    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    /**
     * @param debug whether to print the commands and replies to standard output
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProxyAuthentication(String username, String password) {
        proxyUsername = username;
        proxyPassword = password;
    }

    public void setProxyHost(String hostname, int port) {
        proxyHostname = hostname;
        proxyPort = port;
    }

    /**
     * @param type proxy type that {@link Proxy#serviceFor} knows
     */
    public void setProxyType(String type) {
        proxyType = type;
    }

    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        // Resets the port to 1080, the value the field starts with.
        setProxyHost(null, 1080);
        setProxyType(null);
    }

    /**
     * @param listener told when the client has logged in and when it has disconnected
     */
    public void addPopListener(IpClientListener listener) {
        listeners.add(listener);
    }

    public void removePopListener(IpClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects, reads the greeting and logs in.
     */
    public Pop connect() throws PopException {
        try {
            connection = (TransportConnection2) rawConnector().connect();
            in = new BufferedInputStream(new ConnectionInputStream(connection));
            // ISO-8859-1 maps each byte to one char, so commands and message lines keep their
            // exact bytes in both directions.
            out = new PrintWriter(new OutputStreamWriter(new ConnectionOutputStream(connection),
                    StandardCharsets.ISO_8859_1));
            String greeting = readLine(in);
            debug(greeting);
            // The greeting is passed on because APOP needs its time stamp.
            if (authMode == AUTH_APOP)
                loginAPOP(greeting);
            else
                loginPASS(greeting);
        } catch (PopException e) {
            // On any failure the connection is closed and in and out are cleared, so isConnected
            // reports false. A PopException passes unchanged; others are wrapped.
            closeFailedConnection();
            throw e;
        } catch (Exception e) {
            closeFailedConnection();
            throw new PopException(e.getMessage(), e);
        }
        // Listeners are told only after login succeeded.
        firePopConnected();
        return this;
    }

    /**
     * Quits, which removes the deleted messages, and closes the connection; does nothing when not connected.
     */
    public void disconnect() throws PopException {
        if (!isConnected())
            return;
        try {
            // If QUIT fails, the finally block still closes the connection, marks the client
            // disconnected and tells listeners before the exception propagates.
            issueCommand("QUIT");
        } finally {
            connection.close();
            out = null;
            in = null;
            firePopDisconnected();
        }
    }

    public boolean isConnected() {
        // out alone marks the state: it is set in connect before login and cleared by disconnect
        // or a failed connect.
        return out != null;
    }

    protected void closeFailedConnection() {
        if (connection != null)
            connection.close();
        out = null;
        in = null;
    }

    /**
     * @return number of messages in the mailbox, those deleted in this session left out
     */
    public int getMessageCount() throws PopException {
        String reply = issueCommand("STAT");
        // A reply of "+OK 2 320" gives 2, the second field.
        return Integer.parseInt(reply.split(" ")[1]);
    }

    /**
     * @param number number of the message, from 1
     */
    public EmailMessage getMessage(int number) throws PopException {
        // The lock is held across RETR and the whole multi-line reply, so no other thread's
        // command can read part of it. issueCommand takes the same lock again, which Java allows.
        synchronized (this) {
            issueCommand("RETR " + number);
            try {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                // The "." test runs before unstuffing, so a content line ".." ends up as "." and
                // does not end the message.
                for (String line = readLine(in); !line.equals("."); line = readLine(in)) {
                    // a line that starts with a period has it doubled
                    if (line.startsWith("."))
                        line = line.substring(1);
                    // readLine drops the line end, so CRLF is put back.
                    message.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                return new EmailMessage(message.toByteArray());
            } catch (Exception e) {
                throw new PopException(e.getMessage(), e);
            }
        }
    }

    /**
     * Marks a message as deleted; the server removes it when the client disconnects.
     *
     * @param number number of the message, from 1
     */
    public void deleteMessage(int number) throws PopException {
        issueCommand("DELE " + number);
    }

    /**
     * Sends a command and reads its one-line reply.
     *
     * @return the reply
     * @throws PopException if the server answers with an error, or the connection fails
     */
    public String issueCommand(String command) throws PopException {
        synchronized (this) {
            // PrintWriter does not throw on write errors, so a broken connection shows only when
            // the reply is read.
            out.print(command + "\r\n");
            out.flush();
            // The password is masked in the debug output.
            debug(command.startsWith("PASS ") ? "PASS ****" : command);
            String reply;
            try {
                reply = readLine(in);
            } catch (IOException e) {
                throw new PopException(e.getMessage(), e);
            }
            debug(reply);
            // Any reply not starting with +OK, such as -ERR, becomes the exception message in
            // full.
            if (!reply.startsWith("+OK"))
                throw new PopException(reply);
            return reply;
        }
    }

    /**
     * @return connector to the server, through the proxy when its host and type are set
     */
    protected TransportConnector<TransportConnection2> rawConnector() {
        TransportRoute route = new TransportRoute(new TransportAddress(hostname, port), timeout);
        SocketTransportOptions options = SocketTransportOptions.defaults();
        // Both a proxy type and a proxy host are needed; a proxy port alone has no effect.
        if (proxyType != null && proxyHostname != null) {
            ProxyDescriptor descriptor = new ProxyDescriptor(proxyHostname, proxyPort, proxyUsername, proxyPassword);
            return new ProxySocketConnector(descriptor, Proxy.serviceFor(proxyType), route, options);
        }
        return new PlainSocketConnector(route, options);
    }

    /**
     * @return the next line without its end, its bytes read as ISO-8859-1
     * @throws EOFException at the end of the stream
     */
    protected String readLine(InputStream in) throws IOException {
        LineReader reader = new LineReader(in);
        String line = reader.readLine(StandardCharsets.ISO_8859_1.name());
        // An empty line that ended in a delimiter is a real empty line; empty with no delimiter
        // means the stream ended.
        if (line.isEmpty() && !reader.hasDelimiter())
            throw new EOFException("connection closed by " + hostname);
        return line;
    }

    /**
     * Logs in with USER and PASS.
     *
     * @param greeting the server's greeting
     */
    protected void loginPASS(String greeting) throws PopException {
        issueCommand("USER " + username);
        issueCommand("PASS " + password);
    }

    /**
     * Logs in with APOP: the MD5 digest of the greeting's time stamp followed by the password.
     *
     * @param greeting the server's greeting, which holds the time stamp in angle brackets
     */
    protected void loginAPOP(String greeting) throws PopException {
        int start = greeting.indexOf('<');
        int end = greeting.indexOf('>', start);
        // indexOf with a start of -1 searches from the beginning, so start is checked as well as
        // end.
        if (start < 0 || end < 0)
            throw new PopException("no APOP time stamp in the greeting: " + greeting);
        // The brackets belong to the time stamp: for "<12.34@h>" and password p, the digest is
        // taken of "<12.34@h>p".
        String digest = new MD5(greeting.substring(start, end + 1) + password).getHash();
        issueCommand("APOP " + username + " " + digest);
    }

    protected void firePopConnected() {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        // Listeners run on the calling thread, in the order they were added.
        for (IpClientListener listener : listeners)
            listener.connected(event);
    }

    protected void firePopDisconnected() {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        for (IpClientListener listener : listeners)
            listener.disconnected(event);
    }

    protected void debug(String message) {
        if (debug)
            System.out.println(message);
    }
}
