package com.elrorio.inet.smtp;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.util.MD5;
import com.elrorio.util.Base64Format;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketTransportOptions;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Represents a SMTP client connection.
 * This class provide the means to connect to and communicate
 * with a remote SMTP server over TCP/IP.
 * </p>
 * <p>Authentication of a client connection is handled by a 
 * presumption that only a username and password will be sent
 * to the remote server.  The two main authentication schemes
 * provided are CRAMMD5 and LOGIN.
 * </p>
 * <p>This class allows the user to:
 * <ul>
 *   <li>Connect and disconnect from a server</li>
 *   <li>Send and receive plain text messages to and from a server</li>
 *   <li>Send email messages</li>
 * </ul>
 * </p>
 * 
 * <h3>Usage notes</h3>
 * <hr size=1>
 * <p>An example of using this class follows:
 * 
 * <pre>
 *  private void sendMail(String hostname,
 *                        String username,
 *                        String password,
 *                        String from,
 *                        String to,
 *                        String subject,
 *                        String bodyText) throws Exception {
 *    Smtp client = new Smtp(hostname);
 *    client.connect();
 *    client.login(username, password);
 *    client.send(from, to, subject, bodyText);
 *    client.disconnect();
 *  }
 * </pre></p>
 *
 */
public class Smtp
    implements AutoCloseable, Serializable
{
    /**
     * Plain authentication.
     */
    public static final int AUTH_LOGIN = 0;

    /**
     * CRAMMD5 authentication.
     */
    public static final int AUTH_CRAM_MD5 = 1;

    // Maximum SMTP command line length
    protected static final int DEFAULT_COMMAND_LENGTH = 512;

    // Default proxy related constants
    protected static final int DEFAULT_PROXY_PORT = 1080;
    protected static final String DEFAULT_PROXY_TYPE;

    // Instance Variables
    protected transient TransportConnection2 connection = null;
    protected transient BufferedOutputStream out = null;
    protected transient BufferedReader in = null;
    protected String hostname = "";
    protected String heloAddress;
    protected transient Vector smtpListeners = new Vector();
    protected boolean debug;
    protected int connectTimeout = 30 * 1000;
    protected int port = 25;
    protected int readTimeout = 30 * 1000;
    protected int timeout = 30 * 1000;
    protected transient PrintStream debugStream = System.out;
    protected String fromAddress;
    protected String toAddress;
    protected String proxyHostname = null;
    protected int proxyPort = DEFAULT_PROXY_PORT;
    protected String proxyUsername = null;
    protected String proxyPassword = null;
    protected String proxyType = DEFAULT_PROXY_TYPE;
    private static final String[] stringTable;

    static {
        String strings[] = new String[27];
        String proxyTypeValue = null;
        String encoded = "";
        int i = 0;
        int state = 26;
        while (true) {
            int previous_state = state;
            char[] charArray = encoded.toCharArray();
            int key;
            int counter = 0;
            int len = charArray.length;
            while (len > counter) {
                key = charArray[counter];
                switch( counter % 5 )
                {
                    case 0: key ^= 0x37;
                            break;

                    case 1: key ^= 0x69;
                            break;

                    case 2: key ^= 0x2b;
                            break;

                    case 3: key ^= 0x4c;
                            break;

                    default: 
                     key ^= 0x54;
                    break;
                }

                charArray[counter] = (char)key;
                counter++;
            }

            String decoded = new String(charArray).intern();

            switch (previous_state) {
                case 0:
                    strings[i] = decoded;
                    i = 2;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    strings[i] = decoded;
                    i = 3;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    strings[i] = decoded;
                    i = 4;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    strings[i] = decoded;
                    i = 5;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    strings[i] = decoded;
                    i = 6;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    strings[i] = decoded;
                    i = 7;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    strings[i] = decoded;
                    i = 8;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    strings[i] = decoded;
                    i = 9;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    strings[i] = decoded;
                    i = 10;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    strings[i] = decoded;
                    i = 11;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    strings[i] = decoded;
                    i = 12;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    strings[i] = decoded;
                    i = 13;
                    encoded = "";
                    state = 12;
                    break;
                case 12:
                    strings[i] = decoded;
                    i = 14;
                    encoded = "";
                    state = 13;
                    break;
                case 13:
                    strings[i] = decoded;
                    i = 15;
                    encoded = "";
                    state = 14;
                    break;
                case 14:
                    strings[i] = decoded;
                    i = 16;
                    encoded = "";
                    state = 15;
                    break;
                case 15:
                    strings[i] = decoded;
                    i = 17;
                    encoded = "";
                    state = 16;
                    break;
                case 16:
                    strings[i] = decoded;
                    i = 18;
                    encoded = "";
                    state = 17;
                    break;
                case 17:
                    strings[i] = decoded;
                    i = 19;
                    encoded = "";
                    state = 18;
                    break;
                case 18:
                    strings[i] = decoded;
                    i = 20;
                    encoded = "";
                    state = 19;
                    break;
                case 19:
                    strings[i] = decoded;
                    i = 21;
                    encoded = "";
                    state = 20;
                    break;
                case 20:
                    strings[i] = decoded;
                    i = 22;
                    encoded = "";
                    state = 21;
                    break;
                case 21:
                    strings[i] = decoded;
                    i = 23;
                    encoded = "";
                    state = 22;
                    break;
                case 22:
                    strings[i] = decoded;
                    i = 24;
                    encoded = "";
                    state = 23;
                    break;
                case 23:
                    strings[i] = decoded;
                    i = 25;
                    encoded = "";
                    state = 24;
                    break;
                case 24:
                    strings[i] = decoded;
                    i = 26;
                    encoded = "";
                    state = 25;
                    break;
                case 25:
                    strings[i] = decoded;
                    break;
                case 26:
                    proxyTypeValue = decoded;
                    encoded = "";
                    state = -1;
                    break;
                default:
                    strings[i] = decoded;
                    i = 1;
                    encoded = "";
                    state = 0;
                    break;
            }

            // the last table entry ends the decoding
            if (previous_state != 25)
                continue;

            break;
        }
        stringTable = strings;
        DEFAULT_PROXY_TYPE = proxyTypeValue;
    }

    /**
     * Class constructor.
     *
     */
    public Smtp() {
        EnvironmentCheck environmentCheck = new EnvironmentCheck();
        if (!environmentCheck.isValid()) {
            throw new RuntimeException (environmentCheck.getMessage());
        }
    }

    /**
     * Class constructor, sets the remote <code>hostname</code>.
     *
     * @param hostname - a String representing the hostname
     *        of the server to which to connect
     */
    public Smtp(String hostname) {
        this();
        this.hostname = hostname;
    }

    /**
     * Sets the server connect timeout in milliseconds.
     *
     * @param millis - an <code>int</code> value representing
     *        the server connect timeout in milliseconds
     */
    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    /**
     * Returns the connect timeout in milliseconds.
     *
     * @return an <code>int</code> representing the connect timeout
     *         in milliseconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Checks if there is a valid connection.
     *
     * @return <code>true</code> if this <code>Smtp</code> instance
     *         is connected to a remote server
     */
    public boolean isConnected() {
        if(out!= null)
            try {
                String reply = issueCommand(stringTable[3]);
                return !(reply.startsWith(stringTable[5]) || reply.startsWith(stringTable[2]));
            } catch (SmtpException e) {
                return e.getMessage().startsWith(stringTable[4]);
            }
        else
            return false;
    }

    /**
     * Sets the flag for issue debugging messages.
     *
     * @param debug - <code>true</code> if this <code>Smtp</code> instance
     *        is to print out debugging messages
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Checks on status of debugging messages.
     *
     * @return <code>true</code> if this <code>Smtp</code> instance
     *         prints out debugging messages
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Sets the <code>PrintStream</code> object to which
     * debugging messages will be sent.
     *
     * @param stream - a <code>PrintStream</code> object to
     *        which debugging messages will be printed out
     *        to, defaults to <code>System.out</code>
     */
    public void setDebugStream(PrintStream stream) {
        debugStream = stream;
    }

    /**
     * Returns the <code>PrintStream</code> object to which
     * debugging messages will be sent.
     *
     * @return a <code>PrintStream</code> object to
     *         which debugging messages will be printed out
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }

    /**
     * Sets the HELO address to use when connecting to a server.
     *
     * @param heloAddress - a <code>String</code>, the HELO address
     *        to be used
     */
    public void setHeloAddress(String heloAddress) {
        this.heloAddress = heloAddress;
    }

    /**
     * Sets the server <code>hostname</code>
     *
     * @param hostname - a <code>String</code>, the server's
     *        hostname
     */
    public void setHostname(String hostname) {
        synchronized(this) {
            this.hostname = hostname;
        }
    }

    /**
     * Returns the server hostname.
     *
     * @return a <code>String</code> containing the
     *         hostname of the remote server
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets the server <code>port</code>.
     *
     * @param port - an <code>int</code> representing the remote
     *        server port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the server port.
     *
     * @return an <code>int</code> representing the remote
     *         server port
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the server read timeout in milliseconds.
     *
     * @param millis - an <code>int</code> value representing
     *        the read timeout in milliseconds
     */
    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /**
     * Returns the read timeout.
     *
     * @return an <code>int</code> representing the read timeout
     *         in milliseconds
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sets the server socket timeout.
     *
     * @param timeout - an <code>int</code> representing the
     *        socket connection timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        setConnectTimeout(this.timeout);
        setReadTimeout(this.timeout);
    }

    /**
     * Returns the timeout value in milliseconds.
     *
     * @return an <code>int</code> representing the socket
     *         connection timeout value in milliseconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * <p>Used to set the authentication credentials to use
     * when going through a proxy.  Sets the username and password
     * to use when going through a Socks proxy.
     *
     * @param username - the username as a <code>String</code>
     * @param password - a <code>String</code> representing the user's password
     */
    public void setProxyAuthentication(String username, String password) {
        proxyUsername = username;
        proxyPassword = password;
    }

    /**
     * <p>Sets the hostname and port which will be used for connecting with
     * a remote server via a proxy.  The <code>proxyHostname</code>
     * property should be set to null to disable connecting through a proxy. </p>
     *
     * @param hostname - a <code>String</code> representing the Socks proxy
     *        hostname or IP address
     * @param port - an <code>int</code> value representing the Socks proxy port number
     */
    public void setProxyHost(String hostname, int port) {
        proxyHostname = hostname;
        proxyPort = port;
    }

    /**
     * Set the type of proxy being used.
     *
     * @see Proxy
     * @param type - a <code>String</code> representing the
     *        proxy type to use
     */
    public void setProxyType(String type) {
        proxyType = type;
    }

    /**
     * Clears all proxy related settings.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
     * <p>Adds the <code>SmtpListener</code> instance which is
     * to be notified of SMTP events.</p>
     *
     * @param listener - the <code>SmtpListener</code> object to
     *        be added
     */
    public synchronized void addSmtpListener(SmtpListener listener) {
        smtpListeners.addElement(listener);
    }

    /**
     * Establishes a connection with a remote server.
     *
     * @exception SmtpException - if a problem occurs while connecting to the server
     */
    public void connect() throws SmtpException {

        synchronized(this)
        {
            try
            {
                connection = (TransportConnection2) rawConnector().connect();
                in = new BufferedReader(new InputStreamReader(new ConnectionInputStream(connection)
                        , stringTable[25]));
                out = new BufferedOutputStream(new ConnectionOutputStream(connection));

                fireSmtpConnected(hostname);

                // get the greeting from the server.
                readResponse();

                // determine what the heloAddress should be
                String helo = null;
                try {
                    if (heloAddress == null || heloAddress.trim().length() <= 0) {
                        helo = InetAddress.getLocalHost().getHostAddress();
                    } else {
                        helo = heloAddress;
                    }
                } catch (UnknownHostException e) {
                    helo = stringTable[24];
                }

                try
                {
                    writeCommand(out, stringTable[23] + helo);
                    readResponse();
                }
                catch (Exception ex)
                {
                    writeCommand(out, stringTable[26] + helo);
                    readResponse();
                }
            }
            catch (IOException ex) {
                closeFailedConnection();
                throw new SmtpException(stringTable[21] + ex.getMessage(), ex);
            }
            catch (SmtpException ex) {
                closeFailedConnection();
                throw ex;
            }
        }

    }

    protected void closeFailedConnection() {
        if (connection != null)
            connection.close();
        out = null;
        in = null;
    }

    /**
     * Disconnect from the remote SMTP server.
     *
     * @exception SmtpException -  if the <code>Exception</code> which causes a
     * problem occurs while trying to close the connection
     */
    public void disconnect() throws SmtpException {
        synchronized(this)
        {
            try {
                if (out != null) {
                    writeCommand(out, stringTable[16]);
                    readResponse();
                    out.close();
                    in.close();
                    connection.close();
                    connection = null;
                    out = null;
                    in = null;
                }
            } catch (IOException ex) {
                throw new SmtpException(stringTable[17], ex);
            }
        }

        fireSmtpDisconnected(hostname);
    }
    
    @Override
    public void close() throws Exception {
        disconnect();
    }

    /**
     * Issues a arbitrary SMTP command.
     *
     * @param command - a <code>String</code> representation of the command
     *        to be sent to the server
     * @return a <code>String</code> representation of the response to the command
     *         issued
     * @exception SmtpException - if a problem occurs while sending or receiving
     *            the commands
     */
    public String issueCommand(String command) throws SmtpException {
        synchronized(this)
        {
            try {
                writeCommand(out, command);
                String response = readResponse();
                return response;
            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }
    }

    /**
     * Perform authentication with the remote SMTP server.
     *
     * @param username - a <code>String</code> representing the user's account
     *        username
     * @param password - a <code>String</code> represeting the user's account
     *        password
     * @param authMethod - an <code>int</code> value representing the authentication method to use,
     *        <code>AUTH_LOGIN</code> or <code>AUTH_CRAM_MD5</code>
     */
    public void login(String username, String password, int authMethod) throws SmtpException {
        if (authMethod == AUTH_LOGIN) {
            loginPass(username, password);
        }
        if (authMethod == AUTH_CRAM_MD5) {
            loginCRAMMD5(username, password);
        }
    }

    /**
     * Perform authentication with the remote SMTP server.
     *
     * @param username - a <code>String</code> representing the user's account
     *        username
     * @param password - a <code>String</code> represeting the user's account
     *        password
     */
    public void login(String username, String password) throws SmtpException {
        login(username, password, AUTH_LOGIN);
    }

    /**
     * Removes the <code>SmtpListener</code> instance.
     *
     * @param listener - the <code>SmtpListener</code> object to
     *        be removed
     */
    public synchronized void removeSmtpListener(SmtpListener listener) {
        smtpListeners.removeElement(listener);
    }

    /**
     * Send an email message through the remote SMTP server.
     *
     * @param from - a <code>String</code> representation of the sender's
     *        email address
     * @param to - a <code>String</code> representation of the recipient's
     *        email address
     * @param subject - a <code>String</code> representing the subject of
     *        the email message
     * @param body - a <code>String</code> representing the text body of
     *        the email message
     */
    public void send(
            String from,
            String to,
            String subject,
            String body) throws SmtpException, MimeException {
        EmailMessage msg = new EmailMessage();
        msg.setFrom(from);
        msg.setTo(to);
        msg.setSubject(subject);
        msg.setBody(body);
        send(msg);
    }

    /**
     * Send an email message through the remote SMTP server.
     *
     * @param message - a <code>EmailMessage</code> object representing
     *        the message to be sent
     * @param from - a <code>String</code> representation of the sender's
     *        email address
     * @param to - a <code>String</code> representation of the recipient's
     *        email address
     *
     */
    public void send(EmailMessage message, String from, String to) throws SmtpException {
        fromAddress = from;
        toAddress = to;
        try {
            send(message);
        } finally {
            fromAddress = null;
            toAddress = null;
        }
    }

    /**
     * Send an email message through the remote SMTP server.
     *
     * @param message - a <code>EmailMessage</code> object representing
     *        the message to be sent
     */
    public void send(EmailMessage message) throws SmtpException {
        synchronized(this) {
            MimeHeader msgFrom = message.getHeader(stringTable[15]);
            MimeHeader to = message.getHeader(stringTable[14]);
            MimeHeader cc = message.getHeader(stringTable[13]);
            MimeHeader bcc = message.getHeader(stringTable[6]);

            if (msgFrom == null) {
                throw new SmtpException(stringTable[9]);
            }

            if (to == null && cc == null && bcc == null) {
                throw new SmtpException(stringTable[10]);
            }

            try {
                EmailAddressList senderList;
                EmailAddressList recipientList;
                EmailAddressList ccList;
                EmailAddressList bccList;

                // determine who the sender is
                if (fromAddress != null) {
                    senderList = new EmailAddressList(fromAddress);
                } else {
                    senderList = new EmailAddressList(msgFrom.getValue());
                }

                // the first sender address is used as the envelope FROM
                Enumeration senders = senderList.getEmailAddresses();
                if (senders.hasMoreElements()) {
                    EmailAddress senderAddress = (EmailAddress) senders.nextElement();
                    writeCommand(out, stringTable[11] + senderAddress.getEmail() + "");
                    readResponse();
                }

                // determine who the recipient is
                if (toAddress != null) {
                    recipientList = new EmailAddressList(toAddress);
                } else if (to != null) {
                    recipientList = new EmailAddressList(to.getValue());
                } else {
                    recipientList = new EmailAddressList("");
                }

                // add each email address as part of the envelope RCPT
                Enumeration recipients = recipientList.getEmailAddresses();
                while (recipients.hasMoreElements()) {
                    EmailAddress address = (EmailAddress) recipients.nextElement();
                    writeCommand(out, stringTable[7] + address.getEmail() + "");
                    readResponse();
                }

                // add each cc email address as part of the envelope RCPT
                if (cc != null) {
                    ccList = new EmailAddressList(cc.getValue());
                    Enumeration ccAddresses = ccList.getEmailAddresses();
                    while (ccAddresses.hasMoreElements()) {
                        EmailAddress address = (EmailAddress) ccAddresses.nextElement();
                        writeCommand(out, stringTable[7] + address.getEmail() + "");
                        readResponse();
                    }
                }

                // add each bcc email address as part of the envelope RCPT
                if (bcc != null) {
                    bccList = new EmailAddressList(bcc.getValue());
                    Enumeration bccAddresses = bccList.getEmailAddresses();
                    while (bccAddresses.hasMoreElements()) {
                        EmailAddress address = (EmailAddress) bccAddresses.nextElement();
                        writeCommand(out, stringTable[7] + address.getEmail() + "");
                        readResponse();
                    }
                }

                // enter the body of the email message.
                writeCommand(out, stringTable[12]);
                readResponse();
                byte[] bytes = escapePeriods(message.getMessage());
                writeBytes(out, bytes);

                writeCommand(out, stringTable[8]);
                readResponse();

            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }

        }
    }

    /**
     * Returns the connector to use.  A proxy connector is used when
     * both the proxy type and the proxy hostname are set.
     *
     * @return a <code>TransportConnector</code> instance
     *         used to make the connection
     */
    protected TransportConnector<TransportConnection2> rawConnector() {
        TransportRoute route = new TransportRoute(
            new TransportAddress(hostname, port), connectTimeout);

        SocketTransportOptions options = SocketTransportOptions.defaults();

        if (proxyType != null && proxyHostname != null) {
            ProxyDescriptor descriptor = new ProxyDescriptor(proxyHostname, proxyPort, proxyUsername, proxyPassword);
            ProxyService service = Proxy.serviceFor(proxyType);
            return new ProxySocketConnector(descriptor, service, route, options);
        }

        return new PlainSocketConnector(route, options);
    }

    /**
     * <p>Indicates that a SMTP command has been sent to the
     * remote server.</p>
     * <p>Notifies all listeners of a SMTP command.</p>
     *
     * @param command - a <code>String</code> representing a SMTP command
     */
    protected void fireSmtpCommand(String command) {
        SmtpCommandEvent commandEvent = new SmtpCommandEvent(this, command);
        Vector listeners;
        synchronized(this) {
            listeners = (Vector) smtpListeners.clone();
        }

        for (int i=0; i < listeners.size(); i++) {
            SmtpListener listener = (SmtpListener) listeners.elementAt(i);
            listener.commandSent(commandEvent);
        }
    }

    /**
     * <p>Indicates a connection to the SMTP server has been established.</p>
     * <p>Notifies all listeners of connection.</p>
     *
     * @param hostname - the <code>String</code> representation of the remote
     *        host to which the connection was established
     */
    protected void fireSmtpConnected(String hostname) {
        SmtpConnectedEvent commandEvent = new SmtpConnectedEvent(this, hostname);
        Vector listeners;
        synchronized(this) {
            listeners = (Vector) smtpListeners.clone();
        }

        for (int i=0; i < listeners.size(); i++) {
            SmtpListener listener = (SmtpListener) listeners.elementAt(i);
            listener.connected(commandEvent);
        }
    }

    /**
     * <p>Indicates the connection with the SMTP server has been lost.</p>
     * <p>Notifies all listeners of disconnection.</p>
     *
     * @param hostname - the <code>String</code> representation of the remote
     *        host from which the connection was lost
     */
    protected void fireSmtpDisconnected(String hostname) {
        SmtpDisconnectedEvent commandEvent = new SmtpDisconnectedEvent(this, hostname);
        Vector listeners;
        synchronized(this) {
            listeners = (Vector) smtpListeners.clone();
        }

        for (int i=0; i < listeners.size(); i++) {
            SmtpListener listener = (SmtpListener) listeners.elementAt(i);
            listener.disconnected(commandEvent);
        }
    }

    /**
     * <p>Indicates that a SMTP response from the remote server has been received.</p>
     * <p>Notifies all listeners of a SMTP response.</p>
     *
     * @param response - a <code>String</code> representation of the SMTP
     *        response from the server
     */
    protected void fireSmtpResponse(String response) {
        SmtpResponseEvent responseEvent = new SmtpResponseEvent(this, response);
        Vector listeners;
        synchronized(this) {
            listeners = (Vector) smtpListeners.clone();
        }

        for (int i=0; i < listeners.size(); i++) {
            SmtpListener listener = (SmtpListener) listeners.elementAt(i);
            listener.responseReceived(responseEvent);
        }
    }

    /**
     * Reads the server's SMTP response(s).
     *
     * @return the server response as a <code>String</code>
     * @exception IOException - if not able to read from server
     * @exception SmtpException - if server returns an error
     */
    protected String readResponse() throws IOException, SmtpException {
        StringBuffer buffer = new StringBuffer();
        while (true) {
            String line = in.readLine();
            if (line == null) {
                // the server closed the connection before its reply was complete
                throw new EOFException();
            }
            debug(line);

            buffer.append(line);
            buffer.append(stringTable[19]);
            // The line must start with a digit.
            try {

                Integer.parseInt(line.substring(0, 1));
            } catch (NumberFormatException e) {
                throw new SmtpException(stringTable[18] + line);
            }

            // Lines with these prefixes are reported as errors
            if (line.startsWith("")) {
                throw new SmtpException(line);
            }
            if (line.startsWith(stringTable[20])) {
                throw new SmtpException(line);
            }

            // The character after the three digit response code
            // tells whether more lines follow.
            if (line.substring(3, 4).equals("")) {
                continue;
            }
            break;
        }
        // fire a response event.
        fireSmtpResponse(buffer.toString());
        return buffer.toString();
    }

    protected void writeBytes(BufferedOutputStream out, byte[] bytes) throws IOException {
        out.write(bytes, 0, bytes.length);
        out.flush();
    }


    /**
     * Sends an SMTP command to the server.
     *
     * @param out - the <code>OutputStream</code> sending commands
     * @param command - a <code>String</code> containing the SMTP
     *        command to send to the server
     * @exception IOException - if a problem occurs while writing
     *            to the <code>OutputStream</code>
     */
    protected void writeCommand(OutputStream out, String command) throws IOException {
        writeCommand(out, command, false);
    }

    // sends a command; a secret command is masked in the debugging output
    private void writeCommand(OutputStream out, String command, boolean secret) throws IOException {
        debug(secret ? "****" : command);
        command = command + stringTable[19];
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.flush();
        fireSmtpCommand(command);
    }

    // display debugging messages
    protected void debug(String msg) {
        if (debug) {
            debugStream.println(msg);
        }
    }
    /**
     * <p>Inspects the data to determine if periods
     * need to be escaped or not.  If the data contains a period
     * in the beginning of a line, it will need to be escaped with
     * another period.</p>
     *
     * @param data - the value to be checked
     * @return the bytes of the new value with
     *         any periods that need to be escaped
     */
    protected byte[] escapePeriods(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte b = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '.') {
                if (b  == '\n' || b  == '\r') {
                    output.write(data[i]);
                }
                output.write(data[i]);
            } else {
                output.write(data[i]);
            }
            b = data[i];
        }
        return output.toByteArray();
    }


    
    /**
     * <p>
     * This method handles logging in using the CRAMMD5 authentication method.</p>
     *
     * @param username - a <code>String</code> representing the user's account
     *        username
     * @param password - a <code>String</code> represeting the user's account
     *        password
     * @throws SmtpException 
     * 
     */
    protected void loginCRAMMD5(String username, String password) throws SmtpException {
        byte[] reply_bytes = null;

        String cmd1 = stringTable[0];
        try {
            writeCommand(out, cmd1);
            fireSmtpCommand(cmd1);
            
            String digestChall = readResponse();
            // The second token of the reply is the base64 encoded challenge.
            StringTokenizer st = new StringTokenizer(digestChall);
            st.nextToken();            
            reply_bytes = Base64Format.parseData(st.nextToken());
            MD5 md5 = new MD5(new String(reply_bytes, StandardCharsets.US_ASCII), password);
            String pass2 = username + " " + md5.getHash();
            byte[] buff2 = pass2.getBytes(StandardCharsets.US_ASCII);
            String pass3 = Base64Format.formatData(buff2, DEFAULT_COMMAND_LENGTH);
            writeCommand(out, pass3);
            readResponse();

        } catch (IOException ex) {
            throw new SmtpException(stringTable[1], ex);
        }

    }

    /**
     * This method is used to login to a server using the <code>AUTH_LOGIN</code> method.
     *
     * @param username - a <code>String</code> representing the user's account
     *        username.
     * @param password - a <code>String</code> represeting the user's account
     *        password.
     */
    protected void loginPass(String username, String password) throws SmtpException {
        // create the base64 strings that will be used for the authentication.
        //
        // these strings are not echoed to the debugging output, as they
        // carry the username/password information.
        synchronized(this)
        {
            try {

                String cmd1 = stringTable[22];
                writeCommand(out, cmd1);
                readResponse();

                byte[] temp2 = username.getBytes(StandardCharsets.UTF_8);
                String base64_username = Base64Format.formatData(temp2, DEFAULT_COMMAND_LENGTH);
                writeCommand(out, base64_username, true);
                readResponse();


                byte[] temp3 = password.getBytes(StandardCharsets.UTF_8);
                String base64_password = Base64Format.formatData(temp3, DEFAULT_COMMAND_LENGTH);
                writeCommand(out, base64_password, true);
                readResponse();
            } catch (IOException ex) {
                throw new SmtpException(stringTable[21] + ex.getMessage(), ex);
            }
        }
    }
}
