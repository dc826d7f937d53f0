/*
 * Runs an interactive shell over SSH. connect builds a direct or proxied socket connector, picks a
 * login method from the parameters, opens a session channel, requests a pseudo terminal and a
 * shell, and wraps the channel in a stream that can echo to the debug stream. A daemon thread then
 * reads the channel and passes each chunk to the listeners until end of stream or an error. After
 * that it disconnects, unless the channel has since been replaced. connect, disconnect and the
 * reader's final check all lock the instance, while the connection fields are volatile so the
 * getters can read them without the lock.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.KeyboardInteractiveRegexClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketTransportOptions;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * SSH client for interactive use: connects with {@link SshParameters} (public key, password or
 * keyboard-interactive), opens a session channel with a pseudo terminal and a shell, sends what is written to
 * {@link #getOutputStream()} and hands what the shell answers, and the connect and disconnect, to its
 * {@link SshListener}s.
 */
public class Ssh {

    /**
     * The terminal type and character size sent with the pseudo terminal request in connect.
     */
    private static final String TERMINAL = "vt100";
    private static final int TERMINAL_COLUMNS = 80;
    private static final int TERMINAL_ROWS = 24;
    /**
     * A case-insensitive regex; keyboard-interactive prompts matching it are answered with the
     * configured password.
     */
    private static final String PASSWORD_PROMPT = "(?i)password";

    private final SshParameters parameters;
    /**
     * Copy-on-write, so the reader thread and fire can iterate while other threads add or remove
     * listeners, with each loop seeing a fixed snapshot.
     */
    private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();
    private final Logger logger = Logger.getLogger(Ssh.class.getName());
    private boolean echo;
    private boolean debug;
    private PrintStream debugStream = System.out;
    private int timeout;

    /**
     * Volatile because the reader thread and the unlocked getters read these fields while connect,
     * disconnect and close replace them under the lock.
     */
    private volatile SessionConnection session;
    private volatile SessionChannelConnection channel;
    private volatile OutputStream outputStream;

    public Ssh(SshParameters parameters) {
        Checks.checkNotNull(parameters);
        this.parameters = parameters;
    }

    public SshParameters getParameters() {
        return parameters;
    }

    public void addSshListener(SshListener listener) {
        // A listener already present is not added again, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSshListener(SshListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return true when what is sent is also written to the debug stream
     */
    public boolean getEcho() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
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
     * @return connect timeout in milliseconds; 0 takes the parameters' connection timeout
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isConnected() {
        // Reads the volatile field once, so a concurrent close cannot null it between the check
        // and the call.
        SessionChannelConnection c = channel;
        return c != null && !c.closed();
    }

    /**
     * @return the stream to the shell, or null when not connected
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public synchronized void connect() throws SshException {
        // Throws only when a live channel exists; after a closed channel or a failed earlier
        // connect, a new connect proceeds.
        Checks.checkState(!isConnected(), "Already connected");
        try {
            SshConfiguration configuration = SshConfiguration.defaultClientConfiguration();
            debug("connecting to " + parameters.getHostname() + ':' + parameters.getPort());
            // The client configuration supplies the identification string, the algorithm factories
            // and the window and packet sizes. The parameters supply the host-key verifier, and
            // authentication() chooses the login method.
            session = new SessionConnector(rawConnector(), configuration.identificationString,
                    configuration.keyExchangeFactory, configuration.encryptionFactory, configuration.macFactory,
                    configuration.compressionFactory, parameters.getHostKeyVerifier(), authentication(),
                    configuration.initialWindowSize, configuration.maxPacketSize, logger).connect();
            channel = session.openSessionChannel(true);
            // The pseudo terminal is requested before the shell, using the vt100 type and the 80
            // by 24 size above.
            channel.pseudoTerminal(TERMINAL, TERMINAL_COLUMNS, TERMINAL_ROWS, 0, 0, Collections.emptyList(), true);
            channel.shell(true);
            // Only this wrapper is handed out by getOutputStream; it writes to the channel and
            // copies to the debug stream when echo is on.
            outputStream = new EchoingStream(new ConnectionOutputStream(channel));
        } catch (Exception e) {
            // Any failure closes whatever was opened and clears the fields, so a retry starts
            // clean. This includes a failed pseudo terminal or shell request after the session is
            // already up. No connected event is fired in this case.
            close();
            throw SshException.wrap(e);
        }
        // The reader starts only after setup has succeeded; receive copes with a null channel if
        // disconnect ran before the thread reached it.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "ssh-reader");
        // Marked as a daemon, so an open connection does not keep the JVM alive at exit.
        reader.setDaemon(true);
        reader.start();
        // The reader is already running at this point, so listeners may get data before this
        // connected event.
        fire(new SshConnectedEvent(this, parameters.getHostname(), parameters.getPort()));
    }

    public synchronized void disconnect() {
        // Fires a disconnected event only when a session is open, so a second disconnect, or one
        // without a prior connect, does nothing.
        if (session != null) {
            close();
            fire(new SshDisconnectedEvent(this, parameters.getHostname(), parameters.getPort()));
        }
    }

    void debug(String message) {
        // Prints only when debug is on and a stream is set; setDebugStream(null) silences it.
        if (debug && debugStream != null) {
            debugStream.println(message);
        }
    }

    private void receive() {
        // One 8 KiB buffer is reused for each read, so a listener must copy any bytes it keeps
        // beyond its dataReceived call.
        byte[] buffer = new byte[8192];
        // Captures this connection's channel once. The loop keeps reading that channel even after
        // close clears the field, until read returns -1 or throws.
        SessionChannelConnection c = channel;
        try {
            for (int read; c != null && (read = c.read(buffer, 0, buffer.length)) != -1; ) {
                for (SshListener listener : listeners) {
                    listener.dataReceived(this, buffer, 0, read);
                }
            }
        } catch (IOException e) {
            // A read error ends the loop just like end of stream; it is only reported to the debug
            // stream.
            debug("reading failed: " + e);
        }
        synchronized (this) {
            // Disconnects only if this reader's channel is still current, so a reader left over
            // from an earlier connection cannot tear down a newer one. After a user disconnect,
            // channel is null, so no second disconnected event is fired.
            if (channel == c) {
                disconnect();
            }
        }
    }

    private void fire(SshEvent event) {
        for (SshListener listener : listeners) {
            // The choice of listener callback is left to the event's accept method.
            event.accept(listener);
        }
    }

    private void close() {
        SessionChannelConnection c = channel;
        SessionConnection s = session;
        // The fields are cleared before closing, so isConnected and getOutputStream reflect the
        // disconnect at once. The channel is closed before its session.
        channel = null;
        session = null;
        outputStream = null;
        if (c != null) {
            c.close();
        }
        if (s != null) {
            s.close();
        }
    }

    private TransportConnector<TransportConnection2> rawConnector() {
        // A timeout above zero wins: setTimeout(5000) gives a 5000 ms connect limit. A value of 0,
        // or a negative one, falls back to the parameters' connection timeout.
        TransportRoute route = new TransportRoute(new TransportAddress(parameters.getHostname(), parameters.getPort()),
                timeout > 0 ? timeout : parameters.getConnectionTimeout());
        SocketTransportOptions options = new SocketTransportOptions(true, null, null, parameters.getSocketTrafficClass(),
                parameters.getTcpNoDelay(), null, null, null);
        // A proxy is used only when both its type and its host are set; otherwise the socket
        // connects directly.
        if (parameters.getProxyType() != null && parameters.getProxyHost() != null) {
            ProxyDescriptor proxy = new ProxyDescriptor(parameters.getProxyHost(), parameters.getProxyPort(),
                    parameters.getProxyUsername(), parameters.getProxyPassword());
            return new ProxySocketConnector(proxy, Proxy.serviceFor(parameters.getProxyType()), route, options);
        }
        return new PlainSocketConnector(route, options);
    }

    /**
     * @return the parameters' own authentication, else public key, password and keyboard-interactive, in this
     * order, as far as the parameters hold a key pair and a password
     */
    private ClientAuthentication authentication() {
        // A caller-supplied authentication overrides all others, even when a key pair or a
        // password is also set.
        if (parameters.getClientAuthentication() != null) {
            return parameters.getClientAuthentication();
        }
        String username = parameters.getUsername();
        String password = parameters.getPassword();
        // With a password, password authentication is paired with keyboard-interactive, which
        // answers any prompt matching PASSWORD_PROMPT with the same password.
        ClientAuthentication passwordAuthentications = password == null ? null : new ComponentClientAuthentication(
                PasswordClientAuthentication.defaultAuthentication(username, password),
                KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(username,
                        new KeyboardInteractiveRegexClientAuthentication.Entry(PASSWORD_PROMPT, password)));
        if (parameters.getKeyPair() != null) {
            ClientAuthentication publicKey = PublicKeyClientAuthentication.defaultAuthentication(username, parameters.getKeyPair());
            // Example: a key pair plus a password gives public key, then password, then
            // keyboard-interactive. A key pair alone gives only public key, and neither gives the
            // none method.
            return passwordAuthentications == null ? publicKey : new ComponentClientAuthentication(publicKey, passwordAuthentications);
        }
        return passwordAuthentications != null ? passwordAuthentications : NoneClientAuthentication.defaultAuthentication(username);
    }

    /** Writes to the channel and, when echo is on, to the debug stream too. */
    private class EchoingStream extends OutputStream {

        private final OutputStream out;

        EchoingStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // Routes a single byte through the array write, so echo applies to it too.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The channel is written first; if that write throws, nothing is echoed.
            out.write(b, off, len);
            if (echo && debugStream != null) {
                // echo and debugStream are read from the outer instance on each write, so changing
                // them takes effect on a stream that is already open.
                debugStream.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            // Only the channel is flushed; the debug stream is not.
            out.flush();
        }
    }
}
