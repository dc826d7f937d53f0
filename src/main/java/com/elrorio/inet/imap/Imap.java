package com.elrorio.inet.imap;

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
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IMAP4rev1 client (RFC 3501): logs in with LOGIN or CRAM-MD5, selects a mailbox, counts, retrieves, deletes and
 * expunges its messages. <code>connect</code> selects the inbox.
 */
public class Imap {

    /** Logs in with LOGIN. */
    public static final int AUTH_LOGIN = 0;

    /** Logs in with AUTHENTICATE CRAM-MD5. */
    public static final int AUTH_CRAM_MD5 = 1;

    public static final int DEFAULT_PORT = 143;

    private static final String INBOX = "INBOX";
    /**
     * A line ending in {n} announces a literal: n raw bytes follow that line's CRLF.
     */
    private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)\\}$");
    private static final Pattern FLAGS = Pattern.compile("FLAGS \\(([^)]*)\\)");
    /**
     * For example "* STATUS INBOX (MESSAGES 12)" gives 12.
     */
    private static final Pattern MESSAGES = Pattern.compile("\\(MESSAGES (\\d+)\\)");

    protected transient TransportConnection2 connection;
    protected transient BufferedInputStream in;
    protected transient BufferedOutputStream out;
    protected String hostname;
    protected int port = DEFAULT_PORT;
    /**
     * 30 seconds in milliseconds; the time limit of the route to the server.
     */
    protected int timeout = 30 * 1000;
    protected String username;
    protected String password;
    protected int authMode = AUTH_LOGIN;
    protected String currentMailbox;
    protected boolean debug;
    protected String proxyHostname;
    protected int proxyPort = 1080;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyType;

    private final List<IpClientListener> listeners = new CopyOnWriteArrayList<IpClientListener>();
    /**
     * Numbers the tags A1, A2 and so on; it is never reset, so tags keep rising across reconnects.
     */
    private int tagCount;

    public Imap() {
    }

    public Imap(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param authMode {@link #AUTH_LOGIN} or {@link #AUTH_CRAM_MD5}
     */
    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    /**
     * @param debug whether to print the commands and responses to standard output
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
     * @param proxyType proxy type that {@link Proxy#serviceFor} knows
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, 1080);
        setProxyType(null);
    }

    /**
     * @param listener told when the client has connected and when it has disconnected
     */
    public void addImapListener(IpClientListener listener) {
        listeners.add(listener);
    }

    public void removeImapListener(IpClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects, logs in and selects the inbox.
     */
    public Imap connect() throws ImapException {
        // Set only on success; otherwise the finally block undoes the half-made connection.
        boolean done = false;
        try {
            connection = rawConnector().connect();
            in = new BufferedInputStream(new ConnectionInputStream(connection));
            out = new BufferedOutputStream(new ConnectionOutputStream(connection));
            // Fired before the greeting and login, so any later failure fires a matching
            // disconnected event.
            fireImapConnected(hostname);
            // The server greeting is read and shown, not checked.
            debug(readLine(in));
            if (authMode == AUTH_CRAM_MD5)
                loginCRAMMD5();
            else
                loginPASS();
            selectMailbox(INBOX);
            done = true;
            return this;
        } catch (ImapException e) {
            throw e;
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        } finally {
            // out is set only once the connection exists; clearing it makes isConnected false
            // again.
            if (!done && out != null) {
                connection.close();
                out = null;
                in = null;
                fireImapDisconnected(hostname);
            }
        }
    }

    /**
     * Logs out and closes the connection; does nothing when not connected.
     */
    public void disconnect() throws ImapException {
        if (!isConnected())
            return;
        try {
            // A failed LOGOUT still closes the connection below, and its exception then
            // propagates.
            issueCommand("LOGOUT");
        } finally {
            connection.close();
            out = null;
            in = null;
            fireImapDisconnected(hostname);
        }
    }

    public boolean isConnected() {
        return out != null;
    }

    public void selectMailbox(String mailbox) throws ImapException {
        issueCommand("SELECT " + quote(mailbox));
        // Updated only after SELECT succeeded, since issueCommand throws on any other status.
        currentMailbox = mailbox;
    }

    public String getCurrentMailbox() {
        return currentMailbox;
    }

    /**
     * @return number of messages in the selected mailbox
     */
    public int getMessageCount() throws ImapException {
        Matcher matcher = MESSAGES.matcher(issueCommand("STATUS " + quote(currentMailbox) + " (MESSAGES)"));
        if (!matcher.find())
            throw new ImapException("no message count in the STATUS response");
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * Retrieves a message of the selected mailbox with its flags, leaving it unseen.
     *
     * @param number sequence number of the message, from 1
     */
    public ImapMessage getMessage(int number) throws ImapException {
        String response = issueCommand("FETCH " + number + " (FLAGS BODY.PEEK[])");
        // Unlike LITERAL, this finds the announcement inside the response, where readResponse left
        // the CRLF after it.
        Matcher literal = Pattern.compile("\\{(\\d+)\\}\r\n").matcher(response);
        if (!literal.find())
            throw new ImapException("no message in the FETCH response");
        // Data starts right after the announcing CRLF: with {5}, end lies 5 characters on, and
        // ISO-8859-1 keeps characters and bytes one to one.
        int end = literal.end() + Integer.parseInt(literal.group(1));
        // Flags are looked for outside the literal, so text in the message itself cannot match.
        Matcher flags = FLAGS.matcher(response.substring(0, literal.start()) + response.substring(end));
        try {
            // Encoding back as ISO-8859-1 restores the bytes as the server sent them.
            EmailMessage message = new EmailMessage(response.substring(literal.end(), end)
                    .getBytes(StandardCharsets.ISO_8859_1));
            return new ImapMessage(message, number, flags.find() ? flags.group(1) : null);
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        }
    }

    /**
     * Flags a message of the selected mailbox as deleted; {@link #expunge} removes it.
     *
     * @param number sequence number of the message, from 1
     */
    public void deleteMessage(int number) throws ImapException {
        // +FLAGS adds \Deleted and keeps the flags already set.
        issueCommand("STORE " + number + " +FLAGS (\\Deleted)");
    }

    /**
     * Removes the messages flagged as deleted from the selected mailbox.
     */
    public void expunge() throws ImapException {
        issueCommand("EXPUNGE");
    }

    /**
     * Sends a tagged command and reads the response up to its tagged status line.
     *
     * @return the response, lines ending with CRLF, literals in place as ISO-8859-1 text
     * @throws ImapException if the status is not OK, or the connection fails
     */
    public String issueCommand(String command) throws ImapException {
        // The lock keeps a tag and its response together when threads share the client.
        synchronized (this) {
            String tag = "A" + ++tagCount;
            // A LOGIN line carries the password, so debugging shows only the tag and LOGIN ****.
            writeLine(tag + " " + command, command.startsWith("LOGIN ") ? tag + " LOGIN ****" : null);
            return readResponse(tag);
        }
    }

    /**
     * @return connector to the server, through the proxy when its host and type are set
     */
    protected TransportConnector<TransportConnection2> rawConnector() {
        TransportRoute route = new TransportRoute(new TransportAddress(hostname, port), timeout);
        SocketTransportOptions options = SocketTransportOptions.defaults();
        // A proxy is used only when both its type and its host are set.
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
        // An empty line ended by its delimiter is a real blank line; an empty read without one
        // means the stream ended.
        if (line.isEmpty() && !reader.hasDelimiter())
            throw new EOFException("connection closed by " + hostname);
        return line;
    }

    protected void loginPASS() throws ImapException {
        issueCommand("LOGIN " + quote(username) + " " + quote(password));
    }

    /**
     * Logs in with CRAM-MD5 (RFC 2195): answers the server's challenge with the user name and the HMAC-MD5 of the
     * challenge keyed with the password.
     */
    protected void loginCRAMMD5() throws ImapException {
        synchronized (this) {
            String tag = "A" + ++tagCount;
            try {
                writeLine(tag + " AUTHENTICATE CRAM-MD5", null);
                String challenge = readLine(in);
                debug(challenge);
                // The challenge must come as a continuation line: "+ " followed by Base64.
                if (!challenge.startsWith("+ "))
                    throw new ImapException(challenge);
                String decoded = new String(Base64.getDecoder().decode(challenge.substring(2).trim()),
                        StandardCharsets.ISO_8859_1);
                // The answer is the user name, a space and the hash, sent Base64 encoded and shown
                // as ****.
                String answer = username + " " + new MD5(decoded, password).getHash();
                writeLine(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1)), "****");
            } catch (IOException e) {
                throw new ImapException(e.getMessage(), e);
            }
            // Outside the try because readResponse already throws ImapException; it reads the
            // tagged result of AUTHENTICATE.
            readResponse(tag);
        }
    }

    protected void fireImapConnected(String hostname) {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        for (IpClientListener listener : listeners)
            listener.connected(event);
    }

    protected void fireImapDisconnected(String hostname) {
        IpClientEvent event = new IpClientEvent(this, hostname, port);
        for (IpClientListener listener : listeners)
            listener.disconnected(event);
    }

    protected void debug(String message) {
        if (debug)
            System.out.println(message);
    }

    // writes a line; shown is what the debugging output shows in place of a secret line
    private void writeLine(String line, String shown) throws ImapException {
        debug(shown == null ? line : shown);
        try {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            throw new ImapException(e.getMessage(), e);
        }
    }

    // reads the untagged lines and the literals up to the line of the tag, which must say OK
    private String readResponse(String tag) throws ImapException {
        StringBuilder response = new StringBuilder();
        try {
            while (true) {
                String line = readLine(in);
                debug(line);
                // Tag and a space, so A1 does not match the line of A10.
                if (line.startsWith(tag + " ")) {
                    // Only the tagged line decides success; untagged lines go into the result
                    // whatever they say.
                    if (!line.startsWith(tag + " OK"))
                        throw new ImapException(line);
                    return response.toString();
                }
                response.append(line).append("\r\n");
                Matcher literal = LITERAL.matcher(line);
                // For example, the line "* 1 FETCH (BODY[] {3}", then abc, then the line ")" give
                // that first line with CRLF, then abc, then ")" with CRLF.
                if (literal.find()) {
                    byte[] data = new byte[Integer.parseInt(literal.group(1))];
                    // readFully reads exactly n raw bytes, or throws EOFException if the stream
                    // ends first.
                    new DataInputStream(in).readFully(data);
                    response.append(new String(data, StandardCharsets.ISO_8859_1));
                }
            }
        } catch (IOException e) {
            throw new ImapException(e.getMessage(), e);
        }
    }

    private static String quote(String text) {
        // Backslashes are doubled first, so the backslash put before each quote is not doubled
        // again.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
