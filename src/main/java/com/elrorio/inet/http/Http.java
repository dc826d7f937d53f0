package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.LineReader;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Implements a client agent to the HTTP protocol.  It can be used either 
 * as a direct HTTP client or to connect to through a proxy.  To use the class,
 * first construct an HttpRequest object with the URL along with any associated
 * data such as header fields.  Then call {@link #getResponse(HttpRequest)}
 * to get an HTTPResponse object which will contain the data returned from the 
 * web server as well as the header fields.</p> 
*/
public class Http implements Serializable {

    /** carriage-return + line-feed */
    protected final static byte[] EOL = { (byte) 0x0D, (byte) 0x0A };
    
    /** default value for the maximum amount of data to receive from a web server, set to Long.MAX_VALUE */
    protected final static long DEFAULT_MAX_DATA_SIZE = Long.MAX_VALUE;
    
    /** default value for the proxy port, set to 1080 */
    protected final static int DEFAULT_PROXY_PORT = 1080;
    
    /** default value for the proxy type */
    protected final static String DEFAULT_PROXY_TYPE;
    
    /** default value for the size of the read and write buffers */
    protected final static int DEFAULT_BLOCK_SIZE = 1024;

    /** connection timeout used to wait while connecting to a site */
    protected int timeout;
    
    /** listeners registered to receive events */
    protected transient Set<HttpListener> httpListeners;

    /** request to send to the server */
    protected HttpRequest request;
    
    /** socket used for the connection */
    protected transient Socket socket;

    /** stream for reading from the server */
    protected transient InputStream inputStream;

    /** stream for sending data to the server */
    protected transient OutputStream outputStream;

    /** flag indicating whether debugging is enabled which will relay all client interaction to a stream for debugging purposes */
    protected boolean debug;

    /** stream to write debugging relating to the client interaction with a server */
    protected transient PrintStream debugStream;

    /** block size to use when writing to the server */
    protected int writeBlockSize;

    /** block size to use when reading from the server */
    protected int readBlockSize;

    /** value indicating the maximum amount of data to read from the web server */
    protected long maxDataSize;

    /** host to use as the proxy server */
    protected String proxyHostname;    
    
    /** port to use to contact the proxy server */
    protected int proxyPort;
    
    /** user name used if the proxy server requires authentication */
    protected String proxyUsername;
    
    /** password if the proxy server requires authentication */
    protected String proxyPassword;
    
    /** type of proxy server connection */
    protected String proxyType;
    
    /** lock to allow only 1 request to be processed by this object at one time */
    protected Lock lock;
    
    /**
     * <p>Creates a new HTTP client with default settings.
     */
    public Http() {
        // verify the environment at startup and report any failure
        EnvironmentCheck check = new EnvironmentCheck();
        if (!check.isValid()) {
            throw new RuntimeException(check.getMessage());
        }

        httpListeners = new CopyOnWriteArraySet<HttpListener>();
        debugStream = System.out;

        writeBlockSize = DEFAULT_BLOCK_SIZE;
        readBlockSize = DEFAULT_BLOCK_SIZE;
        maxDataSize = DEFAULT_MAX_DATA_SIZE;

        proxyPort = DEFAULT_PROXY_PORT;
        proxyType = DEFAULT_PROXY_TYPE;
        
        lock = new ReentrantLock();
    }

    /**
     * <p>Returns the current connection timeout value.  The timeout specifies 
     * the amount of time to wait for a connection to the server or before
     * letting a socket timeout.
     * @return timeout in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * <p>Sets the timeout value used to wait for a connection to the server.
     * @param value time to wait in milliseconds.  
     */
    public void setTimeout(int value) {
        Checks.checkAtLeast(value, 0L, strings[12]);
        
        this.timeout = value;
    }
    
    /**
     * <p>Returns a flag indicating whether debugging output is enabled.  
     * Debugging is generated as interactioning happens with the server during
     * a request such as sending headers and receiving response headers and messages.
     * @return debugging enabled or not
     * @see #setDebug
     */
    public boolean isDebug() {
        return debug;
    }
    
    /**
     * <p>Sets whether debugging is enabled.
     * @param value true to enable, false to disable
     * @see #setDebugStream
     * @see #isDebug
     */
    public void setDebug(boolean value) {
        this.debug = value;
    }
    
    /**
     * <p>Returns the stream to which debugging is output, defaults to 
     * System.out.</p>
     * @return stream for debugging output 
     * @see #setDebugStream
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }
    
    /**
     * <p>Sets the stream used to output debugging information.</p>
     * @param stream output stream to use
     */
    public void setDebugStream(PrintStream stream) {
        Checks.checkNotNull(stream);

        this.debugStream = stream;
    }

    /**
     * <p>Returns the size of the byte buffer used when sending data to the 
     * server.  Defaults to 1024.</p>
     * @return the size in bytes
     * @see #setWriteBlockSize
     */
    public int getWriteBlockSize() {
        return writeBlockSize;
    }
    
    /**
     * <p>Sets the size of the byte buffer used when sending data to the 
     * server.</p>
     * @param value the size in bytes
     * @see #getWriteBlockSize
     */
    public void setWriteBlockSize(int value) {
        Checks.checkGreater(value, 0L, strings[9]);
        
        this.writeBlockSize = value;
    }
    
    /**
     * <p>Returns the size of the byte buffer used when receiving data from the 
     * server.  Defaults to 1024.</p>
     * @return the size in bytes
     * @see #setReadBlockSize
     */
    public int getReadBlockSize() {
        return readBlockSize;
    }

    /**
     * <p>Sets the size of the byte buffer used when receiving data from the
     * server.</p>
     * @param value the size in bytes
     * @see #getReadBlockSize
     */
    public void setReadBlockSize(int value) {
        Checks.checkGreater(value, 0L, strings[13]);
        
        this.readBlockSize = value;
    }
    
    /**
     * <p>Returns the maximum size of data accepted from the server.  This 
     * value defaults to {@link #DEFAULT_MAX_DATA_SIZE}.
     * @return maximum size of data
     * @see #setMaxDataSize
     */
    public long getMaxDataSize() {
        return maxDataSize;
    }
    
    /**
     * <p>Sets the maximum size of data to receive from the server.</p>
     * @param size the maximum amount of data to receive from the server.
     * @see #getMaxDataSize
     */
    public void setMaxDataSize(long size) {
        this.maxDataSize = size;
    }
    
    /**
     * <p>Specifies the proxy server authentication requirements.
     * @param username user to connect as
     * @param password password to use
     */
    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    /**
     * <p>Specifies the proxy server address.
     * @param host server to use as the proxy
     * @param port server port
     */
    public void setProxyHost(String host, int port) {
        this.proxyHostname = host;
        this.proxyPort = port;
    }
    
    /**
     * <p>Sets the type of proxy server type.
     * @param value Type of proxy to use
     * @see #DEFAULT_PROXY_TYPE
     */
    public void setProxyType(String value) {
        proxyType = value;
    }
    
    /**
     * <p>Clears all proxy setting.  By default a proxy is not used.</p>
     */
    public void clearProxySettings() {
        proxyUsername = null;
        proxyPassword = null;
        proxyHostname = null;
        proxyPort = DEFAULT_PROXY_PORT;
        proxyType = DEFAULT_PROXY_TYPE;
    }

    /**
     * <p>Adds a listener to receive connection, progress and disconnection
     * events.</p>
     * @param listener object to add
     * @see #removeHttpListener
     */
    public void addHttpListener(HttpListener listener) {
        Checks.checkNotNull(listener);

        httpListeners.add(listener);
    }
    
    /**
     * <p>Removes a listener from receiving callback notifications.</p>
     * @param listener object to remove
     * @see #addHttpListener
     */
    public void removeHttpListener(HttpListener listener) {
        httpListeners.remove(listener);
    }

    /**
     * <p>Executes a post request, returning the HTTP response object 
     * containing the returned response and data.  The request can be streamed
     * as it's written to the server if streaming is enabled.</p>
     * @param request  request to be executed
     * @return response containing the response data
     * @throws HttpException if an error occurs
     */
    public HttpResponse getResponse(HttpFileUpload request ) throws HttpException {
        Checks.checkNotNull(request);
        

        lock.lock();
        try {
            this.request = request;

            return doPost(request);
            
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * <p>Executes an HTTP request, returning the HTTP response object 
     * containing the returned response and data.</p>
     * @param request  request to be executed
     * @return response containing the response code, headers, and response data
     * @throws HttpException if an error occurs
     */
    public HttpResponse getResponse(HttpRequest request) throws HttpException {
        Checks.checkNotNull(request);
        

        lock.lock();
        try {
            this.request = request;

            if (request.getMethod().equals(strings[7])) {
                return doGet();
            } else if (request.getMethod().equals(strings[6])) {
                return doPost();
            } else if (request.getMethod().equals(strings[8])) {
                return doHead();
            }

            return doGet();

        } finally {
            lock.unlock();
        }
    }
    
    public HttpResponse getResponseToFile(HttpRequest request, File result) throws HttpException{
        FileOutputStream fileStream = null;
        
        lock.lock();
        try {
            HttpResponse out = getResponse(request);
            
            fileStream = new FileOutputStream(result);
            fileStream.write(out.getBodyData());
            return out;
        } catch(Exception e){
            throw HttpException.wrap(e);
        } finally {
            lock.unlock();
            
            IoHelper.closeQuietly(fileStream);
        }
        
    }

    /**
     * <p>Connects to the remote server determining whether the connection is 
     * through a proxy.  All streams are connected as well.</p>
     * @throws IOException if an IO error occurs
     */
    protected void connect() throws IOException {
        // connect to server
        URLParser parser = new URLParser(request.getURL());
        String host = parser.getHost();
        int port = parser.getPort();
        if (port == -1) {
            port = 80;
        }

        if (request.getProxyHost() == null && proxyHostname == null) {
            socket = TimedSocket.getSocket(host, port, timeout);
        } else if (request.getProxyHost() == null && proxyHostname != null) {
            socket = TimedSocket.getSocket(host, port, timeout,
                proxyHostname, proxyPort,
                proxyUsername, proxyPassword, proxyType);
        } else if (proxyHostname == null) {
            socket = TimedSocket.getSocket(request.getProxyHost(),
                request.getProxyPort(), timeout);
        } else {
            socket = TimedSocket.getSocket(request.getProxyHost(),
                request.getProxyPort(), timeout,
                proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
        }

        if (timeout > 0) {
            socket.setSoTimeout(timeout);
        }
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();

        fireHttpConnected();
    }

    /**
     * <p>Disconnects from the server by closing the socket.</p>
     */
    protected void disconnect() {
        IoHelper.closeQuietly(socket);

        fireHttpDisconnected();
    }

    /**
     * <p>Performs a post that streams the contents of the file part
     * to the server and returns an HTTP response.  Prior to calling this method,
     * {@link #getResponse(HttpFileUpload)} is called.</p>
     * @return response containing the response data
     * @throws HttpException if an error occurs
     */
    protected HttpResponse doPost(HttpFileUpload httpFileUpload) throws HttpException {

        if (!httpFileUpload.isStreamingEnabled()) {
            return doPost();
        }

        HttpResponse httpResponse = null;

        try {
            connect();
            
            // send request line
            String requestLine = httpFileUpload.getRequestLine() + strings[0];

            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));

            File toSend = null;
            Enumeration in = httpFileUpload.getParts();

            while(in.hasMoreElements()) {
                MimeMessage part = (MimeMessage)in.nextElement();
                if (part.getBodyAsFile() != null) {
                    toSend = part.getBodyAsFile();
                    break;
                }
            }

            if(toSend == null) {
                throw new HttpException(strings[11]);
            }
            
            // write beginning of message to server
            byte[] encoded = httpFileUpload.getMessage();
            String message = new String(encoded, StandardCharsets.UTF_8);
            String boundaryMarker = strings[10];
            String before = message.substring(0, message.indexOf(boundaryMarker));
            String after = message.substring(before.length() + boundaryMarker.length());
            
            byte[] contents = before.getBytes(StandardCharsets.US_ASCII);
            outputStream.write(contents, 0, contents.length);

            // fire initial send progress
            fireHttpProgress(contents.length, 1);
 
            int total = contents.length;

            FileInputStream fis = new FileInputStream(toSend);
            byte[] buffer = new byte[writeBlockSize];
            int count;
            do {

                if (!((count = fis.read(buffer, 0, buffer.length)) != -1)) break;

                // write some contents to the output stream
                outputStream.write(buffer, 0, count);

                total += count;
                // fire current send progress
                fireHttpProgress(total, 1);

            } while (true);

            fis.close();

            outputStream.flush();
            
            // write out end of message to server
            contents = after.getBytes(StandardCharsets.US_ASCII);
            outputStream.write(contents, 0, contents.length);
            
            // fire final send progress
            fireHttpProgress(contents.length, 1);

            // read response data
            ByteArrayOutputStream tempData = new ByteArrayOutputStream();

            LineReader reader = new LineReader(inputStream);

            // read HTTP response line
            String sLine = reader.readLine();
            debug(strings[2]);
            debug(sLine);

            // read the HTTP return data
            byte[] buffer2 = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            long received = 0;

            while (received < maxDataSize && (count = inputStream.read(buffer2)) != -1) {
                tempData.write(buffer2, 0, count);

                received += count;

                // fire current receive progress
                fireHttpProgress(received, 0);
            }

            byte[] data = tempData.toByteArray();

            debug(strings[4]);
            debug(new String(data, StandardCharsets.UTF_8));

            // create response object to return
            httpResponse = new HttpResponse(data);
            httpResponse.setResponseCode(getHttpResponseCode(sLine));
            httpResponse.setHttpVersion(getHttpVersion(sLine));

            debug(strings[1]);

        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }

        return httpResponse;
    }
    
    /**
     * <p>Performs the post and returns an HTTP response.  Prior to calling 
     * this method, {@link #getResponse(HttpRequest)} is called.</p>
     * @return response containing the response code, headers, and response data
     * @throws HttpException if an error occurs
     */
    protected HttpResponse doPost() throws HttpException {
        HttpResponse response = null;
        
        try {
            connect();

            // send request line
            String requestLine = request.getRequestLine() + strings[0];

            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));

            int total = 0;
            byte[] data = request.getMessage();

            // for any amount of data > write block size, chunk the writing out
            for (int x = 0; x < data.length; x += writeBlockSize) {
                if (writeBlockSize <= data.length - x) {
                    outputStream.write(data, x, writeBlockSize);
                    total += writeBlockSize;
                } else {
                    outputStream.write(data, x, data.length - x);
                    total += data.length - x;
                }
                
                // fire current send progress
                fireHttpProgress(total, 1);
            }

            outputStream.flush();

            // read response data
            ByteArrayOutputStream tempData = new ByteArrayOutputStream();

            LineReader reader = new LineReader(inputStream);

            // read HTTP response line
            String sLine = reader.readLine();
            debug(strings[2]);
            debug(sLine);

            byte[] buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];

            // read the HTTP return data
            long received = 0;

            int in;
            while (received < maxDataSize && (in = inputStream.read(buffer)) != -1) {
                tempData.write(buffer, 0, in);

                received += in;
                // fire current receive progress
                fireHttpProgress(received, 0);
            }

            data = tempData.toByteArray();

            debug(strings[4]);
            debug(new String(data, StandardCharsets.UTF_8));

            // create response object to return
            response = new HttpResponse(data);
            debug(strings[5]);

            // determine the response code
            int responseCode = getHttpResponseCode(sLine);
            response.setResponseCode(responseCode);
            debug(strings[3]);

            String httpVersion = getHttpVersion(sLine);
            response.setHttpVersion(httpVersion);
            debug(strings[1]);

        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }

        return response;
    }

    /**
     * <p>Performs a HEAD request and returns an HTTP response.  Prior to calling 
     * this method, {@link #getResponse(HttpRequest)} is called.</p>
     * @return response containing the response code, headers, and response data
     * @throws HttpException if an error occurs
     */
    protected HttpResponse doHead() throws HttpException {
        HttpResponse response = null;
        
        try {
            connect();

            // send request line
            String requestLine = request.getRequestLine();
            debug(requestLine);

            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));
            outputStream.write(strings[0].getBytes(StandardCharsets.US_ASCII));

            outputStream.write(request.getMessage());
            outputStream.flush();

            // read response data
            ByteArrayOutputStream tempData = new ByteArrayOutputStream();

            LineReader reader = new LineReader(inputStream);

            // read HTTP response line
            String sLine = reader.readLine();

            byte[] buffer = new byte[(int)Math.min(readBlockSize, maxDataSize)];

            // read the HTTP return data
            long total = 0;

            int in;
            while (total < maxDataSize && (in  = inputStream.read(buffer)) != -1) {
                tempData.write(buffer, 0, in);

                total += in;
                // fire current receive progress
                fireHttpProgress(total, 0);
            }

            // create response object to return
            response = new HttpResponse(tempData.toByteArray());

            // determine the response code
            response.setResponseCode(getHttpResponseCode(sLine));

            String httpVersion = getHttpVersion(sLine);
            response.setHttpVersion(httpVersion);

        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }

        return response;
    }

    /**
     * <p>Executes the request generating a response with the response code and
     * data received from the server.
     * @return HTTP response object
     * @throws HttpException if an error occurs
     */
    protected HttpResponse doGet() throws HttpException {
        boolean flowFlag = HttpRequest.flag;
        HttpResponse response = null;

        try {
            connect();

            // send request line
            String requestLine = request.getRequestLine();
            debug(requestLine);
            // write the request
            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));
            outputStream.write(strings[0].getBytes(StandardCharsets.US_ASCII));

            outputStream.write(request.getMessage());
            outputStream.flush();

            // read response data
            ByteArrayOutputStream tempData = new ByteArrayOutputStream();

            LineReader reader = new LineReader(inputStream);

            // read HTTP response line
            String sLine = reader.readLine();

            byte[] buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];

            // read the HTTP return data
            long total = 0;

            int in;
            while (total < maxDataSize && (in = inputStream.read(buffer)) != -1) {
                tempData.write(buffer, 0, in);

                total += in;
                // fire current receive progress
                fireHttpProgress(total, 0);
            }

            // create response object to return
            response = new HttpResponse(tempData.toByteArray());

            // determine the response code
            response.setResponseCode(getHttpResponseCode(sLine));

            String httpVersion = getHttpVersion(sLine);
            response.setHttpVersion(httpVersion);

        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }
        if (Message.flag) {
            HttpRequest.flag = !flowFlag;
        }

        return response;
    }

    /**
     * <p>Determines the HTTP response code based on a string of the form:
     * <code>HTTP/1.0 nnn Termination</code>.</p>
     * @param string text to parse
     * @return integer value of the response code
     */
    protected int getHttpResponseCode(String string) {
        int responseCode = -1;
        if (string != null) {
            StringTokenizer t = new StringTokenizer(string, " ");

            t.nextToken();
            responseCode = Integer.parseInt(t.nextToken());
        }
        return responseCode;
    }

    /**
     * <p>Returns the http version from the first line
     * of a returning data stream.</p>
     * @param string string to parse that follows the form 
     * <code>HTTP/1.0 nnn Termination</code>
     * @return string of the http version if found, otherwise null
     */
    protected String getHttpVersion(String string) {
        if (string == null) {
            return null;
        }

        try {
            // tokenize out the first part of the string
            string = new StringTokenizer(string, " ").nextToken();

            // tokenize the first part again and return its second token
            StringTokenizer t = new StringTokenizer(string, "");

            t.nextToken();

            return t.nextToken();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * <p>Generates debugging information sent to the debug stream.</p>
     * @param string string to write
     */
    protected void debug(String string) {
        if(!HttpRequest.flag){
            if (!debug) {
                return;
            }   
        }
        debugStream.println(string);
    }
    
    /**
     * <p>Notifies all registered listeners of a connection to the server.</p>
     */
    protected void fireHttpConnected() {

        HttpConnectedEvent event = new HttpConnectedEvent(this, request.getURL());

        for (HttpListener l : httpListeners) {
            l.connected(event);
            if(HttpRequest.flag){
                break;
            }
        }
    }

    /**
     * <p>Notifies all registered listeners of send (1) or receive (0) progress.</p>
     */
    protected void fireHttpProgress(long progress, int type) {

        HttpProgressEvent event = new HttpProgressEvent(this, request.getURL(), progress, type);

        for (HttpListener l : httpListeners) {
            l.progress(event);
            if(HttpRequest.flag){
                break;
            }
        }
    }
    
    /**
     * Notifies all registered listeners that a disconnection has occurred.
     */
    protected void fireHttpDisconnected() {

        HttpDisconnectedEvent event = new HttpDisconnectedEvent(this, request.getURL());

        for (HttpListener l : httpListeners) {
            l.disconnected(event);
            if(HttpRequest.flag){
                break;
            }
        }
    }


    private static final String[] strings;

    private final static int[] NUM_KEYS = new int[]{84, 90, 56, 3, 37};
    private final static int KEY_LENGTH = 5;

    static {
        DEFAULT_PROXY_TYPE = decode("");
        strings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // XOR-decodes an embedded string using the key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int c = 0; c < chars.length; c++) {
            chars[c] = (char) (chars[c] ^ NUM_KEYS[c % KEY_LENGTH]);
        }
        return new String(chars).intern();
    }
}
