/*
 * Holds the settings for one outgoing TCP connection: target host and port, connect and read
 * timeouts, buffer sizes, optional socket options, optional proxy details and bounds for the
 * incoming window size. The shorter constructors fill defaults and chain down to the
 * fifteen-argument constructor, which stores values without validation apart from a null host
 * check. createSocket uses the stored state: a non-null proxyHost picks the proxy path, otherwise
 * a direct socket is opened, and the read timeout, traffic class and no-delay options are applied
 * afterwards on either path.
 */
package com.elrorio.inet.util;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;

public class ConnectionParameters implements Serializable {

    /**
     * Zero is the timeout value meaning no limit; it is the default from the shorter constructors
     * and the lower bound used by the timeout setters.
     */
    public static final long INFINITE_TIMEOUT = 0L;
    /**
     * Passed as send and receive buffer size when the caller gives none; it is forwarded unchanged
     * to TimedSocket on the direct path.
     */
    private static final int UNSET_BUFFER = -1;
    /**
     * Used by the constructors that set no proxy host, so it stays unused until setProxyHost
     * supplies a host.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE;
    /**
     * 2097152 is 2 * 1024 * 1024 bytes, the default maximum incoming window.
     */
    private static final int DEFAULT_WINDOW_SIZE = 2097152;

    private String host;
    private int port;
    private long connectionTimeout;
    private long soTimeout;
    private int sendBuffer;
    private int receiveBuffer;

    /**
     * A null here means the option is left at the socket's default; applySocketOptions skips null
     * values.
     */
    private Integer trafficClass;
    private Boolean tcpNoDelay;

    /**
     * Null means a direct connection; hasProxy tests only this field.
     */
    private String proxyHost;
    private int proxyPort;
    private String proxyUserId;
    private String proxyPassword;
    private String proxyType;

    /**
     * Defaults to 1024 * 1024 * 2 / 5, which integer division makes 419430, a fifth of the default
     * maximum window.
     */
    private long minIncomingWindowSize;
    private long maxIncomingWindowSize;

    /**
     * Label texts used by toString and passed as the value names to the range and minimum checks
     * in the setters.
     */
    private static final String[] strings = { "","","","","","","","","","","","","","","","", } ;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;

        // Each character is XORed with the key character at i % 5, repeating the five-character
        // key.
        for(int i = 0; length > i; ++i){
            chars[i] = (char)(chars[i] ^ ".M~1)".charAt(i % 5));
        }
        DEFAULT_PROXY_TYPE = (new String(chars)).intern();
    }

    /**
     * Only host is checked here; port and timeouts are stored as given, while setPort and the
     * timeout setters do apply range checks.
     */
    public ConnectionParameters(String host,
                                int port,
                                long connectionTimeout,
                                long soTimeout,
                                int sendBuffer,
                                int receiveBuffer,
                                Integer trafficClass,
                                Boolean tcpNoDelay,
                                String proxyHost,
                                int proxyPort,
                                String proxyUserId,
                                String proxyPassword,
                                String proxyType,
                                long minIncomingWindowSize,
                                long maxIncomingWindowSize)
    {
        Checks.checkNotNull(host);
        this.host = host;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.sendBuffer = sendBuffer;
        this.receiveBuffer = receiveBuffer;
        this.trafficClass = trafficClass;
        this.tcpNoDelay = tcpNoDelay;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
        this.proxyType = proxyType;
        this.minIncomingWindowSize = minIncomingWindowSize;
        this.maxIncomingWindowSize = maxIncomingWindowSize;

    }

    public ConnectionParameters(String host,
                                int port,
                                long connectionTimeout,
                                long soTimeout,
                                int sendBuffer,
                                int receiveBuffer,
                                Integer trafficClass,
                                Boolean tcpNoDelay,
                                String proxyHost,
                                int proxyPort,
                                String proxyUserId,
                                String proxyPassword,
                                String proxyType)
    {
        // Window bounds default to 2097152 / 5 = 419430 (truncated) as minimum and 2097152 as
        // maximum.
        this(host, port, connectionTimeout, soTimeout, sendBuffer, receiveBuffer, trafficClass, tcpNoDelay, proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType, 1024*1024*2/5, DEFAULT_WINDOW_SIZE);
    }

    public ConnectionParameters(String host,
                                int port,
                                long connectionTimeout,
                                String proxyHost,
                                int proxyPort,
                                String proxyUserId,
                                String proxyPassword,
                                String proxyType)
    {
        // The connect timeout also serves as the read timeout, and both buffers are left unset.
        this(host, port, connectionTimeout, connectionTimeout, UNSET_BUFFER, UNSET_BUFFER, proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType);
    }

    /**
     * Copies every field value, including the window sizes; the reference fields hold String,
     * Integer and Boolean objects, and setters replace fields rather than change them, so later
     * changes on one object do not reach the other.
     */
    public ConnectionParameters(ConnectionParameters parameters) {
        this(parameters.host,
                parameters.port,
                parameters.connectionTimeout,
                parameters.soTimeout,
                parameters.sendBuffer,
                parameters.receiveBuffer,
                parameters.trafficClass,
                parameters.tcpNoDelay,
                parameters.proxyHost,
                parameters.proxyPort,
                parameters.proxyUserId,
                parameters.proxyPassword,
                parameters.proxyType,
                parameters.minIncomingWindowSize,
                parameters.maxIncomingWindowSize);
    }

    public ConnectionParameters(String host,
                                int port,
                                long connectionTimeout,
                                long soTimeout,
                                int sendBuffer,
                                int receiveBuffer,
                                String proxyHost,
                                int proxyPort,
                                String proxyUserId,
                                String proxyPassword,
                                String proxyType)
    {
        // Traffic class stays null, keeping the socket default, while no-delay is set to true.
        this(host, port, connectionTimeout, soTimeout, sendBuffer, receiveBuffer, null, true, proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType);
    }

    public ConnectionParameters(String host,
                                int port,
                                long connectionTimeout,
                                int sendBuffer,
                                int receiveBuffer)
    {
        // No proxy host is given, so the proxy port and type are stored only as defaults; the
        // connect timeout is reused as read timeout.
        this(host,
                port,
                connectionTimeout,
                connectionTimeout,
                sendBuffer,
                receiveBuffer,
                null,
                DEFAULT_PROXY_PORT,
                null,
                null,
                DEFAULT_PROXY_TYPE);
    }

    public ConnectionParameters(String host, int port, long connectionTimeout) {
        this(host, port, connectionTimeout, UNSET_BUFFER, UNSET_BUFFER);
    }

    public ConnectionParameters(String host, int port) {
        // A timeout of zero is used for both connecting and reading.
        this(host, port, INFINITE_TIMEOUT);
    }

    public ConnectionParameters(String host, int port, int sendBuffer, int receiveBuffer) {
        this(host, port, INFINITE_TIMEOUT, sendBuffer, receiveBuffer);
    }

    public void setMinIncomingWindowSize(long size){
        this.minIncomingWindowSize = size;
    }

    public long getMinIncomingWindowSize(){
        return this.minIncomingWindowSize;
    }

    public void setMaxIncomingWindowSize(long size){
        this.maxIncomingWindowSize = size;
    }

    public long getMaxIncomingWindowSize(){
        return this.maxIncomingWindowSize;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // Unlike the constructor, which only checks for null, this setter goes through
        // checkNotEmpty.
        Checks.checkNotEmpty(host);
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // 0 to 65535 is the TCP port range; setProxyPort has no matching check.
        Checks.checkRange(port, 0L, 65535L, strings[1]);
        this.port = port;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        // Bounded below by INFINITE_TIMEOUT, which is 0.
        Checks.checkAtLeast(connectionTimeout, INFINITE_TIMEOUT, strings[0]);
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getTrafficClass() {
        return trafficClass;
    }

    /**
     * Null is accepted and makes applySocketOptions leave the traffic class untouched.
     */
    public void setTrafficClass(Integer trafficClass) {
        this.trafficClass = trafficClass;
    }

    public long getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(long soTimeout) {
        // Bounded below by INFINITE_TIMEOUT, which is 0.
        Checks.checkAtLeast(soTimeout, INFINITE_TIMEOUT, strings[2]);
        this.soTimeout = soTimeout;
    }

    public Boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public int getSendBuffer() {
        return sendBuffer;
    }

    public void setSendBuffer(int sendBuffer) {
        // No check, since UNSET_BUFFER (-1) is a meaningful value here.
        this.sendBuffer = sendBuffer;
    }

    public int getReceiveBuffer() {
        return receiveBuffer;
    }

    public void setReceiveBuffer(int receiveBuffer) {
        this.receiveBuffer = receiveBuffer;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserId() {
        return proxyUserId;
    }

    public void setProxyUserId(String proxyUserId) {
        this.proxyUserId = proxyUserId;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Create a new Socket via the supplied {@link ConnectionParameters}, through the proxy when a proxy host is set.
     * @return the newly configured Socket.
     * @throws IOException if there is an error creating the Socket.
     */
    public Socket createSocket() throws IOException {
        // The buffer sizes reach only the direct path; createProxySocket does not pass them.
        Socket s = hasProxy() ? createProxySocket() : createDirectSocket();
        // Runs after either creation path, so a proxied socket also gets the read timeout and
        // options.
        applySocketOptions(s);
        return s;
    }

    @Override
    public String toString() {
        // The password is shown as **** when set and as null otherwise; host, proxy host, user and
        // type are wrapped in single quotes.
        return strings[6]+host+'\''+
                strings[4]+port+
                strings[5]+connectionTimeout+
                strings[11]+soTimeout+
                strings[13]+sendBuffer+
                strings[3]+receiveBuffer+
                strings[14]+trafficClass+
                strings[8]+tcpNoDelay+
                strings[15]+proxyHost+'\''+
                strings[9]+proxyPort+
                strings[10]+proxyUserId+'\''+
                strings[7]+(proxyPassword != null ? "****" : null)+'\''+
                strings[12]+proxyType+'\''+
                '}';
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    //
    // PRIVATE HELPER METHODS
    //
    //--------------------------------------------------------------------------------------------------------------------------------------

    private boolean hasProxy() {
        // Any non-null host, even an empty string, selects the proxy path.
        return proxyHost != null;
    }

    private Socket createProxySocket() throws IOException {
        return TimedSocket.getSocket(host, port, connectionTimeout, proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType);
    }

    private Socket createDirectSocket() throws IOException {
        return TimedSocket.getSocket(host, port, connectionTimeout, sendBuffer, receiveBuffer);
    }

    private void applySocketOptions(Socket s) throws SocketException {
        // Socket.setSoTimeout takes milliseconds as an int, hence the cast from the long field;
        // zero means no read timeout.
        s.setSoTimeout((int)soTimeout);
        if (trafficClass != null)
            s.setTrafficClass(trafficClass);
        // The Boolean is unboxed here, which is why the null test comes first.
        if (tcpNoDelay != null)
            s.setTcpNoDelay(tcpNoDelay);
    }
}
