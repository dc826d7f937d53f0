package com.elrorio.inet.telnet;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

/**
 * Telnet client (RFC 854): connects to a host, reads its data on a thread of its own and tells the
 * {@link TelnetListener}s of the data and of the options that the host asks for or offers. The listeners answer the
 * options with the <code>send...Option</code> methods.
 *
 * @see TelnetSession
 * @see TelnetScript
 */
public class Telnet {

    /** Telnet commands (RFC 854) */
    static final int SE = 240, SB = 250, WILL = 251, WONT = 252, DO = 253, DONT = 254, IAC = 255;

    // Normally false; set, it selects alternate code paths
    public static boolean controlFlag;

    protected String hostname;
    protected int port = 23;
    /** time limit of the connection in milliseconds, 0 for none */
    protected int timeout;
    /** time limit of each read in milliseconds, 0 for none */
    protected int readingTimeout;
    protected Socket socket;
    protected TelnetInputStream input;
    protected TelnetOutputStream output;
    protected Thread reader;

    private IpClient ipClient;
    private String characterSet;
    private boolean debug;
    private PrintStream debugStream = System.out;
    /**
     * fireEvent walks a clone of this list, so listeners may add or remove listeners while an
     * event is being delivered.
     */
    private final Vector listeners = new Vector();
    private String proxyHost;
    /**
     * The proxy port used when none is set; 1080 is the SOCKS port.
     */
    private int proxyPort = 1080;
    private String proxyUser;
    private String proxyPassword;
    private String proxyType;

    public Telnet(String hostname) {
        this(hostname, 23);
    }

    public Telnet(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Connects to the host and starts reading its data.
     *
     * @throws TelnetException if the host cannot be reached
     */
    public void connect() throws TelnetException {
        // A new IpClient is built on each connect from the settings in force at that moment.
        // Setters called later do not reach an open connection.
        ipClient = new IpClient(hostname, port, timeout);
        ipClient.setProxyHost(proxyHost, proxyPort);
        ipClient.setProxyAuthentication(proxyUser, proxyPassword);
        ipClient.setProxyType(proxyType);
        ipClient.setReadTimeout(readingTimeout);
        try {
            ipClient.connect();
            socket = ipClient.getSocket();
            input = new TelnetInputStream(this, socket.getInputStream());
            output = new TelnetOutputStream(ipClient.getOutputStream());
        } catch (IpClientException e) {
            // The cause is kept in the TelnetException for both kinds of failure.
            throw new TelnetException(e.getMessage(), e);
        } catch (IOException e) {
            throw new TelnetException(e.getMessage(), e);
        }
        // Listeners hear connected before the reader thread starts, so no data event can come
        // first.
        fireTelnetConnected(hostname, port);
        reader = new Thread(new TelnetReader(input));
        reader.start();
    }

    /**
     * Closes the connection; the reader then tells the listeners that it is disconnected.
     */
    public void disconnect() {
        try {
            // Does nothing before connect. The disconnected event is fired by the reader when its
            // reads end, not here.
            if (ipClient != null)
                ipClient.disconnect();
        } catch (IpClientException e) {
            debug(e.toString());
        }
    }

    public OutputStream getOutputStream() {
        // Null until connect.
        return output;
    }

    public void sendDoOption(TelnetOption option) {
        sendOption(DO, option);
    }

    public void sendDontOption(TelnetOption option) {
        sendOption(DONT, option);
    }

    public void sendWillOption(TelnetOption option) {
        sendOption(WILL, option);
    }

    public void sendWontOption(TelnetOption option) {
        sendOption(WONT, option);
    }

    /**
     * Sends IAC followed by the given command and option bytes.
     */
    public void sendCommand(int... codes) throws IOException {
        // Throws NullPointerException before connect, because output is only set there.
        output.writeCommand(codes);
    }

    private void sendOption(int command, TelnetOption option) {
        // Send failures only go to debug output. Callers of the send...Option methods see no
        // error.
        try {
            sendCommand(command, option.getOptionCode());
        } catch (IOException e) {
            debug(e.toString());
        }
    }

    /**
     * Handles the command that follows an IAC in the data read: reads the option it names and tells the listeners.
     */
    void commandRead(int command) throws IOException {
        InputStream in = input.getStream();
        // Commands below SB, such as NOP or GA, carry no option byte and are dropped without an
        // event.
        if (command < SB)
            return;
        TelnetOption option = new TelnetOption(in.read());
        debug("IAC " + command + " " + option.getOptionCode());
        switch (command) {
        case DO:
            fireEvent(new DoOptionEvent(this, option));
            break;
        case DONT:
            fireEvent(new DontOptionEvent(this, option));
            break;
        case WILL:
            fireEvent(new WillOptionEvent(this, option));
            break;
        case WONT:
            fireEvent(new WontOptionEvent(this, option));
            break;
        default:
            // For SB, the bytes up to IAC SE are read first and the option then parses them from a
            // stream of their own. It therefore cannot read past the subnegotiation.
            option.readSubnegotiation(new ByteArrayInputStream(readSubnegotiation(in)));
            fireEvent(new DoSubOptionEvent(this, option));
        }
    }

    // the bytes up to IAC SE, IAC IAC read as one 255
    private static byte[] readSubnegotiation(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            // Any byte after IAC other than a second IAC ends the data and is consumed, not only
            // SE. For example, 1, 255, 255, 2, 255, 240 gives 1, 255, 2.
            if (b == IAC) {
                b = in.read();
                if (b != IAC)
                    break;
            }
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    public void addTelnetListener(TelnetListener listener) {
        listeners.addElement(listener);
    }

    public void removeTelnetListener(TelnetListener listener) {
        listeners.removeElement(listener);
    }

    protected void fireTelnetConnected(String hostname, int port) {
        fireEvent(new TelnetConnectedEvent(this, hostname, port));
    }

    protected void fireTelnetDisconnected(String hostname, int port) {
        fireEvent(new TelnetDisconnectedEvent(this, hostname, port));
    }

    private void fireEvent(Object event) {
        // Works on a copy so that listeners changing the list do not disturb this loop.
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            TelnetListener listener = (TelnetListener) copy.elementAt(i);
            if (event instanceof TelnetDataReceivedEvent)
                listener.dataReceived((TelnetDataReceivedEvent) event);
            else if (event instanceof DoOptionEvent)
                listener.doOption((DoOptionEvent) event);
            else if (event instanceof DontOptionEvent)
                listener.dontOption((DontOptionEvent) event);
            else if (event instanceof WillOptionEvent)
                listener.willOption((WillOptionEvent) event);
            else if (event instanceof WontOptionEvent)
                listener.wontOption((WontOptionEvent) event);
            else if (event instanceof DoSubOptionEvent)
                listener.doSubOption((DoSubOptionEvent) event);
            else if (event instanceof TelnetConnectedEvent)
                listener.connected((TelnetConnectedEvent) event);
            else
                listener.disconnected((TelnetDisconnectedEvent) event);
        }
    }

    public void debug(String message) {
        if (debug)
            debugStream.println(message);
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public PrintStream getDebugStream() {
        return debugStream;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * @param characterSet name of the character set of the data read, <code>null</code> for the platform's default
     */
    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    /**
     * @param timeout time limit of the connection in milliseconds, 0 for none
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProxyHost(String hostname, int port) {
        proxyHost = hostname;
        proxyPort = port;
    }

    public void setProxyAuthentication(String user, String password) {
        proxyUser = user;
        proxyPassword = password;
    }

    /**
     * @param type type of the proxy as <code>com.elrorio.inet.proxy.Proxy.serviceFor</code> knows it
     */
    public void setProxyType(String type) {
        proxyType = type;
    }

    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        // Restores the values the fields start with: no proxy, port 1080, no user and no type.
        setProxyHost(null, 1080);
        setProxyType(null);
    }

    /**
     * Reads the data of the connection until it ends and hands each piece to the listeners as text.
     */
    public class TelnetReader implements Runnable {

        private final TelnetInputStream in;

        public TelnetReader(TelnetInputStream in) {
            this.in = in;
        }

        public void run() {
            // The character set is read when the reader starts, so setCharacterSet after connect
            // does not affect this connection.
            Charset charset = characterSet != null ? Charset.forName(characterSet) : Charset.defaultCharset();
            // Malformed or unmappable bytes become the replacement character instead of stopping
            // the reader.
            CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // A piece holds at most 4096 bytes, including any bytes carried over from the previous
            // piece.
            byte[] buffer = new byte[4096];
            ByteBuffer bytes = ByteBuffer.wrap(buffer);
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    // bytes of a character that the previous piece left incomplete
                    int length = bytes.position();
                    buffer[length++] = (byte) b;
                    // Takes only bytes already available, so a piece is passed on without waiting
                    // for more input.
                    while (length < buffer.length && in.available() > 0 && (b = in.read()) != -1)
                        buffer[length++] = (byte) b;
                    bytes.limit(length);
                    // Decoding starts at the front, so carried-over bytes come before the new
                    // ones.
                    bytes.position(0);
                    String text = decode(decoder, bytes);
                    // Moves undecoded bytes to the front and leaves position after them. For
                    // example, a 3-byte UTF-8 character cut after its first byte leaves position 1
                    // for the next round.
                    bytes.compact();
                    // A piece holding only part of a character yields no text and fires no event.
                    if (text.length() > 0)
                        fireEvent(new TelnetDataReceivedEvent(Telnet.this, text));
                }
            } catch (IOException e) {
                debug(e.toString());
            }
            // Fired both when the stream ends and when a read fails.
            fireTelnetDisconnected(hostname, port);
        }

        private String decode(CharsetDecoder decoder, ByteBuffer bytes) {
            // maxCharsPerByte bounds the output size, and the +1 keeps the buffer from being
            // empty. For example, 10 bytes of UTF-8 at 1.0 give 11 chars.
            CharBuffer chars = CharBuffer.allocate((int) (bytes.remaining() * decoder.maxCharsPerByte()) + 1);
            // With endOfInput false, an incomplete trailing sequence stays in bytes for the next
            // round instead of being replaced.
            decoder.decode(bytes, chars, false);
            chars.flip();
            return chars.toString();
        }
    }
}
