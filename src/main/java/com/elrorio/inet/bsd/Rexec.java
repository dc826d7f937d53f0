package com.elrorio.inet.bsd;

import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.EnvironmentCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Rexec implements Serializable {

    protected transient Vector bsdListeners = new Vector();

    protected int port = 512;

    protected int timeout;
    protected boolean hasErrorStream = false;

    protected transient InputStream input, error;

    protected transient OutputStream output;

    protected transient Socket rexecSocket, errSocket;

    protected String remoteHost = "";
    private String username = "", password = "", command = "";

    private final static int defaultProxyPort = 1080;
    private final static String defaultProxyType = decode("");
    private String proxyHost = null;
    private int proxyPort = defaultProxyPort;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;

    private final static String portRangeError = decode("");

    public Rexec(boolean hasErrorStream) {
        EnvironmentCheck envCheck = new EnvironmentCheck();
        if (!envCheck.isValid()) {
            throw new RuntimeException(envCheck.getMessage());
        }
        this.hasErrorStream = hasErrorStream;
    }

    public Rexec(String remoteHost, String username, String password,
            String command, boolean hasErrorStream) {
        this(hasErrorStream);

        setRemoteHost(remoteHost);
        setUsername(username);
        setPassword(password);
        setCommand(command);
    }

    private InputStream openErrorStream() throws IOException {
        ServerSocket errSocket = new ServerSocket(0);
        output.write(Integer.toString(errSocket.getLocalPort()).getBytes());
        output.write(0);
        output.flush();
        this.errSocket = errSocket.accept();
        errSocket.close();
        return this.errSocket.getInputStream();
    }

    /**
     *  Gets the inputStream of Bsd object
     *
     *@return    The inputStream value
     */
    public InputStream getInputStream() {
        return input;
    }

    /**
     *  Gets the outputStream of Bsd object
     *
     *@return    The outputStream value
     */
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     *  Gets the errorStream of Bsd object
     *
     *@return    The errorStream value
     */
    public InputStream getErrorStream() {
        return error;
    }

    public void execute() throws BsdException {
        synchronized (this) {
            try {
                if (hasErrorStream) {
                    error = openErrorStream();
                } else {
                    output.write(0);
                }

                output.write(username.getBytes());
                output.write(0);
                output.write(password.getBytes());
                output.write(0);
                output.write(command.getBytes());
                output.write(0);
                output.flush();

            } catch (java.io.IOException ioe) {
                throw new BsdException(ioe.toString());
            }
        }
    }

    public void connect() throws BsdException {
        synchronized (this) {
            try {
                if (proxyHost == null) {
                    rexecSocket = TimedSocket.getSocket(remoteHost, port, timeout);
                } else {
                    rexecSocket = TimedSocket.getSocket(remoteHost, port, timeout,
                            proxyHost, proxyPort, proxyUsername, proxyPassword, proxyType);
                }
                input = rexecSocket.getInputStream();
                output = rexecSocket.getOutputStream();

                fireBsdConnected(getRemoteHost());
            } catch (UnknownHostException uhe) {
                throw new BsdException(uhe.toString());
            } catch (java.io.IOException ioe) {
                throw new BsdException(ioe.toString());
            }
        }
    }

    /**
     *  Closes the streams and sockets of the Bsd object
     *
     *@exception  BsdException  if closing fails
     */
    public void disconnect() throws BsdException {
        synchronized (this) {
            try {
                if (error != null) {
                    error.close();
                    errSocket.close();
                }
                output.close();
                input.close();
                rexecSocket.close();
                error = null;
                fireBsdDisconnected(getRemoteHost());
            } catch (java.io.IOException ioe) {
                throw new BsdException(ioe.toString());
            }
        }
    }

    /**
     *  Adds a BsdListener to the Bsd object
     *
     *@param  listener  The listener to be added
     */
    public synchronized void addBsdListener(BsdListener listener) {
        bsdListeners.addElement(listener);
    }

    /**
     *  Removes a BsdListener from the Bsd object
     *
     *@param  listener  The listener to be removed
     */
    public synchronized void removeBsdListener(BsdListener listener) {
        bsdListeners.removeElement(listener);
    }

    /**
     *  Gets the bsdListeners attribute of the Bsd object
     *
     *@return    The bsdListeners value
     */
    public synchronized Vector getBsdListeners() {
        return bsdListeners;
    }

    /**
     *  Notifies listeners that the connection was closed
     *
     *@param  remoteHost  The remote host
     */
    protected void fireBsdDisconnected(String remoteHost) {
        Vector listeners;
        BsdDisconnectedEvent e = new BsdDisconnectedEvent(this, remoteHost);

        synchronized (this) {
            listeners = (Vector) bsdListeners.clone();
        }

        for (int i = 0; i < listeners.size(); i++) {
            ((BsdListener) listeners.elementAt(i)).disconnected(e);
        }
    }

    /**
     *  Notifies listeners that the connection was established
     *@param  remoteHost  The remote host
     */
    protected void fireBsdConnected(String remoteHost) {
        Vector listeners;
        BsdConnectedEvent e = new BsdConnectedEvent(this, remoteHost);

        synchronized (this) {
            listeners = (Vector) bsdListeners.clone();
        }

        for (int i = 0; i < listeners.size(); i++) {
            ((BsdListener) listeners.elementAt(i)).connected(e);
        }
    }

    /**
     *  Sets the remoteHost attribute of the Bsd object
     *
     *@param  remoteHost  The new remoteHost value
     */
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    /**
     *  Gets the remoteHost attribute of the Bsd object
     *
     *@return    The remoteHost value
     */
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     *  Sets the timeout attribute of the Bsd object
     *
     *@param  timeout  The new timeout value
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     *Gets the timeout attribute
     *
     *@return The timeout value
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     *  Sets the port attribute of the Bsd object
     *
     *@param  port                   The new port value
     *@exception  BsdException  if the port is outside 1 to 65534
     */
    public void setPort(int port) throws BsdException {
        if (port < 1 || port > 65534) {
            throw new BsdException(portRangeError);
        } else {
            this.port = port;
        }
    }

    /**
     *  Gets the port attribute of the Bsd object
     *
     *@return    The port value
     */
    public int getPort() {
        return port;
    }

    /**
     *  Sets the username attribute of the Bsd object
     *
     *@param  username  The new username value
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     *Gets the username attribute of the Bsd object
     *
     *@return The username value
     */
    public String getUsername() {
        return username;
    }

    /**
     *  Sets the password attribute of the Bsd object
     *
     *@param  password  The new password value
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     *  Gets the password attribute of the Bsd object
     *
     *@return    The password value
     */
    public String getPassword() {
        return password;
    }

    public void setCommand(String command) {
        synchronized (this) {
            this.command = command;
        }
    }

    public String getCommand() {
        return command;
    }

    /**
     *  Sets the proxyAuthentication between the Bsd object and the proxy
     *
     *@param  proxyUsername  The new proxy username
     *@param  proxyPassword  The new proxy password
     */
    public void setProxyAuthentication(String proxyUsername,
            String proxyPassword) {

        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     *  Sets the proxyHost attribute of the proxy server
     *
     *@param  proxyHost  		The new proxyHost value
     *@param  proxyPort  		The new proxyPort value
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     *  Sets the proxyType attribute of the proxy server
     *
     *@param  proxyType  		The new proxyType value
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     *  Clears previous proxy host settings.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }

    /**
     *  Method by which to determine whether the Rexec client
     *  is receiving an error stream
     *
     *@return    true or false
     */

    public boolean hasErrorStream() {
        return hasErrorStream;
    }

    // Reverses the XOR masking applied to stored string constants
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 2 ? 47 : i % 5 == 0 ? 109
                    : i % 5 == 3 ? 36 : i % 5 == 1 ? 116 : 97));
        }
        return new String(chars).intern();
    }
}
