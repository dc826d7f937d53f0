package com.elrorio.inet.util;

import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TimedSocket {

    public static boolean disabled;

    private static final String[] strings;

    /**
    * Returns <code>Socket</code> connected to the server on given
    * port and IP address and bound to specified local IP address and port.
    * This method will throw <code>InterruptedIOException</code> when
    * <b>connectTimeout</b> milliseconds elapsed.
    *
    * @param dstAddress the destination address.
    * @param dstPort the destination port.
    * @param localAddress the local address the socket is bound to, or
    * <code>null</code> for the <code>anyLocal</code> address.
    * @param localPort the local port the socket is bound to, or
    * <code>0</code> for a system-selected free port.
    * @param connectTimeout the timeout value in milliseconds.
    * @return <code>Socket</code> that is connected to the server on given
    * port and IP address and bound to specified local IP address and port.
    * @throws IOException if error occures or timeout elapsed.
    */
    public static Socket getSocket(InetAddress dstAddress, int dstPort,
                                    InetAddress localAddress, int localPort,
                                    long connectTimeout) throws IOException {
        Socket socket = null;
        String propertyValue = System.getProperty(strings[6]);
        boolean useThread = useSocketThread(propertyValue);
        if (useThread) {
            SocketThread socketThread;
            socketThread = new SocketThread(dstAddress, dstPort,
                                            localAddress, localPort,
                                            connectTimeout);
            socket = awaitConnection(connectTimeout, socketThread);
            socketThread = null;
        }
        else
            socket = openSocketReflective(dstAddress, dstPort, connectTimeout,
                                          0, 0, localAddress, localPort);
        return socket;
    }

    /**
     * Checks whether the given property value starts with one of the known
     * prefixes, in which case the connection is made in a separate thread.
     */
    private static boolean useSocketThread(String propertyValue) {
        if (propertyValue.startsWith(strings[10])
            || propertyValue.startsWith(strings[8])
            || propertyValue.startsWith(strings[9])
            || propertyValue.startsWith(strings[7]))
            return true;
        else
            return false;
    }

    /**
    * Returns <code>Socket</code> connected to the server on given
    * port and IP address and bound to specified local IP address and port.
    * This method will throw <code>InterruptedIOException</code> when
    * <b>connectTimeout</b> milliseconds elapsed.
    *
    * @param dstAddress the destination address.
    * @param dstPort the destination port.
    * @param localAddress the local address the socket is bound to, or
    * <code>null</code> for the <code>anyLocal</code> address.
    * @param localPort the local port the socket is bound to, or
    * <code>0</code> for a system-selected free port.
    * @param connectTimeout the timeout value in milliseconds.
    * @return <code>Socket</code> that is connected to the server on given
    * port and IP address and bound to specified local IP address and port.
    * @throws IOException if error occures or timeout elapsed.
    */
    public static Socket getSocket(InetAddress dstAddress, int dstPort,
                                    InetAddress localAddress, int localPort,
                                    long connectTimeout, int sendBuffer,
                                    int receiveBuffer) throws IOException{
        Socket socket = null;
        String propertyValue = System.getProperty(strings[6]);
        boolean useThread = useSocketThread(propertyValue);
        if (useThread) {
            SocketThread socketThread;
            socketThread = new SocketThread(dstAddress, dstPort,
                                            localAddress, localPort,
                                            connectTimeout,
                                            sendBuffer, receiveBuffer);
            socket = awaitConnection(connectTimeout, socketThread);
            socketThread = null;
        }
        else
            socket = openSocketReflective(dstAddress, dstPort, connectTimeout,
                                          sendBuffer, receiveBuffer,
                                          localAddress, localPort);
        return socket;
    }

    /**
     * Returns <code>Socket</code> connected to the server on given
     * port and IP address. This method will throw
     * <code>InterruptedIOException</code> when <b>connectTimeout</b>
     * milliseconds elapsed.
     */
    public static Socket getSocket(InetAddress dstAddress, int dstPort,
                                    long connectTimeout) throws IOException {
        Socket socket = null;
        String propertyValue = System.getProperty(strings[6]);
        boolean useThread = useSocketThread(propertyValue);
        if (useThread) {
            SocketThread socketThread;
            socketThread = new SocketThread(dstAddress, dstPort,
                                            connectTimeout);
            socket = awaitConnection(connectTimeout, socketThread);
            socketThread = null;
        }
        else
            socket = openSocketReflective(dstAddress, dstPort,
                        connectTimeout, 0, 0, null, 0);
        return socket;
    }

    /**
     * Waits for connection to be established.
     * @return Connected <code>Socket</code>.
     */
    private static Socket awaitConnection(long connectTimeout,
                                          SocketThread socketThread)
        throws IOException {
        Socket socket = null;
        //2 threads are started: 1 tries to connect the Socket and 1 sleeps
        //for the timeout
        SleepThread sleeper = new SleepThread(false, connectTimeout);
        socketThread.setSleeper(sleeper);
        socketThread.start();
        sleeper.start();
        socket = null;
        //block until the connection attempt has finished or the timeout
        //has elapsed
        while(!sleeper.getStop());
        //Now,  is the socket connected?
        if (socketThread.isConnected()) {
            socket = socketThread.getSocket();
            socketThread = null;
            return socket;
        }
        else {
            if (socketThread.isError()) {
                //an error occured
                IOException ex = socketThread.getException();
                socketThread.setRunning(false);
                socketThread = null;
                socket = null;
                throw ex;
            }
            else {
                //just in case the socketThread
                //is stuck in its while loop trying to connect
                socketThread.setRunning(false);
                socketThread = null;
                socket = null;
                String timeOutMessage = strings[12]
                    + connectTimeout
                    + strings[13];
                throw new InterruptedIOException(timeOutMessage);
            }
        }
    }

    /**
     * Returns <code>Socket</code> connected to the server on given
     * port and IP address. This method will throw
     * <code>InterruptedIOException</code> when <b>connectTimeout</b>
     * milliseconds elapsed.
     */
    public static Socket getSocket(InetAddress dstAddress, int dstPort,
                                    long connectTimeout, int sendBuffer,
                                    int receiveBuffer) throws IOException {
        Socket socket = null;
        String propertyValue = System.getProperty(strings[6]);
        boolean useThread = useSocketThread(propertyValue);
        if (useThread) {
            SocketThread socketThread = new SocketThread(dstAddress, dstPort,
                                                         connectTimeout,
                                                         sendBuffer,
                                                         receiveBuffer);
            socket = awaitConnection(connectTimeout, socketThread);
            socketThread = null;
        }
        else
            socket = openSocketReflective(dstAddress, dstPort,
                                          connectTimeout,
                                          sendBuffer, receiveBuffer,
                                          null, 0);
        return socket;
    }

    /**
     * Returns <code>Socket</code> connected to the server on given
     * port and IP address through the specified proxy.
     *
     * @throws IOException if error occures or timeout elapsed.
     */
    public static Socket getSocket(String dstAddr, int dstPort,
                                   long connectTimeout, String proxyHost,
                                   int proxyPort, String proxyUser,
                                   String proxyPwd,
                                   String proxyType) throws IOException {
        Socket socket = null;
        String propertyValue = System.getProperty(strings[6]);
        boolean useThread = useSocketThread(propertyValue);
        if (useThread) {
            SocketThread socketThread = null;
            try {
                InetAddress targetAddr = InetAddress.getByName(dstAddr);
                socketThread = new SocketThread(targetAddr, dstPort,
                                                connectTimeout,
                                                proxyHost, proxyPort,
                                                proxyUser, proxyPwd,
                                                proxyType);
            }
            catch (Exception e) {
                socketThread = new SocketThread(dstAddr, dstPort,
                                                connectTimeout,
                                                proxyHost, proxyPort,
                                                proxyUser, proxyPwd,
                                                proxyType);
            }
            socket = awaitConnection(connectTimeout, socketThread);
            socketThread = null;
            return socket;
        }
        InetAddress targetAddr = InetAddress.getByName(dstAddr);
        SocketThread socketThread = new SocketThread(targetAddr, dstPort,
                                                     connectTimeout,
                                                     proxyHost, proxyPort,
                                                     proxyUser, proxyPwd,
                                                     proxyType);
        try {
            socket = socketThread.getSocketUsingProxy();
            if (socket == null)
                throw new Exception(strings[11]);
            return socket;
        }
        catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns <code>Socket</code> connected to the server on given
     * port and IP address. This method will throw
     * <code>InterruptedIOException</code> when <b>connectTimeout</b>
     * milliseconds elapsed.
     *
     * @param dstAddr the destination address or <code>IP</code>.
     * @param dstPort the destination port.
     * @param connectTimeout the timeout value in milliseconds.
     * @throws IOException if error occures or timeout elapsed.
     */
    public static Socket getSocket(String dstAddr, int dstPort,
                                    long connectTimeout) throws IOException {
        Socket socket = null;
        InetAddress targetAddr = InetAddress.getByName(dstAddr);
        socket = getSocket(targetAddr, dstPort, connectTimeout);
        targetAddr = null;
        return socket;
    }

    /**
     * Returns <code>Socket</code> connected to the server on given
     * port and IP address. This method will throw
     * <code>InterruptedIOException</code> when <b>connectTimeout</b>
     * milliseconds elapsed.
     */
    public static Socket getSocket(String dstAddr, int dstPort,
                                    long connectTimeout, int sendBuffer,
                                    int receiveBuffer) throws IOException {
        Socket socket = null;
        InetAddress targetAddr = InetAddress.getByName(dstAddr);
        socket = getSocket(targetAddr, dstPort, connectTimeout,
                           sendBuffer, receiveBuffer);
        targetAddr = null;
        return socket;
    }

    private static Socket openSocketReflective(InetAddress dstAddress,
                                               int dstPort,
                                               long connectTimeout,
                                               int sendBuffer,
                                               int receiveBuffer,
                                               InetAddress localAddr,
                                               int localport)
        throws IOException {
        Socket socket = null;
        try {
            Class socketClass = Class.forName(strings[2]);
            socket = (Socket) socketClass.newInstance();
            Class addressParamClass
                = Class.forName(strings[1]);
            Class[] serverParmClasses = {addressParamClass, int.class};
            Class[] addressConstructorParams =
             {Class.forName(strings[0]),
             int.class};
            Constructor constructor =
                Class.forName(strings[5])
                .getConstructor(addressConstructorParams);
            Object[] parms = new Object[2];
            if (localAddr != null) {
                parms[0] = localAddr;
                parms[1] = new Integer(localport);
                Object localAddressObj = constructor.newInstance(parms);
                Object[] localParms = new Object[1];
                localParms[0] = localAddressObj;
                Class[] localParmClasses = new Class[1];
                localParmClasses[0] = addressParamClass;
                socketClass.getMethod(strings[4], localParmClasses).invoke(socket, localParms);
            }
            parms[0] = dstAddress;
            parms[1] = new Integer(dstPort);
            Object serverAddressObj = constructor.newInstance(parms);
            Object[] serverParms = new Object[2];
            serverParms[0] = serverAddressObj;
            serverParms[1] = new Integer((int)connectTimeout);
            socketClass.getMethod(strings[3],
                serverParmClasses).invoke(socket, serverParms);
            // set socket buffers if required
            if (sendBuffer > 0)
                socket.setSendBufferSize(sendBuffer);
            if (receiveBuffer > 0)
                socket.setReceiveBufferSize(receiveBuffer);
        }
        catch (InvocationTargetException ex) {
            throw IoHelper.toIOException(ex.getTargetException());
        }
        catch (Exception e) {
            throw IoHelper.toIOException(e);
        }
        return socket;
    }


    private TimedSocket() {}

    /**
     * XORs each character with the key, cycling through the key values.
     */
    static String decode(String s, int[] key) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        return new String(chars).intern();
    }

    static {
        String[] stringsA = new String[14];
        for (int i = 0; i < stringsA.length; i++)
            stringsA[i] = decode("", new int[] {80, 99, 22, 11, 6});
        strings = stringsA;
    }

    static class SocketThread extends Thread {

        private volatile Socket socket = null;
        private InetAddress address = null;
        private int port = 0;
        private IOException error = null;
        private long timeout = 0;
        private InetAddress localAddress = null;
        private int localPort = 0;
        private boolean running = false;
        private int sendBuffer = -1;
        private int receiveBuffer = -1;
        private boolean useProxy = false;
        private String proxyHost;
        private int proxyPort = 1080;
        private String proxyUser;
        private String proxyPwd;
        private String proxyType = threadStrings[0];
        private  String hostName = null;
        private SleepThread sleeper = null;

        private static final String[] threadStrings;

        static {
            String[] stringsA = new String[3];
            for (int i = 0; i < stringsA.length; i++)
                stringsA[i] = decode("", new int[] {6, 89, 124, 54, 93});
            threadStrings = stringsA;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * port and timeout.
         */
        SocketThread(InetAddress dstAddress, int dstPort, long connectTimeout) {
            super();
            this.address = dstAddress;
            this.port = dstPort;
            this.timeout = connectTimeout;
        }

        SocketThread(String dstAddr, int dstPort, long connectTimeout) {
            super();
            this.hostName = dstAddr;
            this.port = dstPort;
            this.timeout = connectTimeout;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * port and timeout.
         */
        SocketThread(InetAddress dstAddress, int dstPort, long connectTimeout,
                     int sendBuffer, int receiveBuffer) {
            super();
            this.address = dstAddress;
            this.port = dstPort;
            this.timeout = connectTimeout;
            this.sendBuffer = sendBuffer;
            this.receiveBuffer = receiveBuffer;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * local address, port, local port and timeout.
         */
        SocketThread(InetAddress dstAddr, int dstPort, InetAddress localAddr,
                     int localPort, long connectTimeout) {
            super();
            this.address = dstAddr;
            this.port = dstPort;
            this.localAddress = localAddr;
            this.localPort = localPort;
            this.timeout = connectTimeout;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * local address, port, local port and timeout.
         */
        SocketThread(InetAddress dstAddr, int dstPort, InetAddress localAddr,
                     int localPort, long connectTimeout,
                     int sendBuffer, int receiveBuffer) {
            super();
            this.address    = dstAddr;
            this.port       = dstPort;
            this.localAddress = localAddr;
            this.localPort  = localPort;
            this.timeout    = connectTimeout;
            this.sendBuffer = sendBuffer;
            this.receiveBuffer = receiveBuffer;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * port and timeout for proxy.
         */
        SocketThread(InetAddress dstAddr, int dstPort,
                     long connectTimeout, String proxyHost, int proxyPort,
                     String proxyUser, String proxyPwd, String proxyType) {
            this(dstAddr, dstPort, connectTimeout);
            this.useProxy = true;
            this.proxyHost = proxyHost;
            this.proxyUser = proxyUser;
            this.proxyPort = proxyPort;
            this.proxyPwd  = proxyPwd;
            this.proxyType = proxyType;
        }

        /**
         * Instantiates new <code>SocketThread</code> with specified address,
         * port and timeout for proxy.
         */
        SocketThread(String dstAddr, int dstPort, long connectTimeout,
                     String proxyHost, int proxyPort,  String proxyUser,
                     String proxyPwd, String proxyType) {
            this(dstAddr, dstPort, connectTimeout);
            this.useProxy = true;
            this.proxyHost = proxyHost;
            this.proxyUser = proxyUser;
            this.proxyPort = proxyPort;
            this.proxyPwd  = proxyPwd;
            this.proxyType = proxyType;
        }


        /**
         * Overriden <code>run</code> method. It tries to connect a socket to
         * the specified address and port, directly or through the proxy,
         * and catches any errors occured.
         */
        @Override
        public void run() {
            Socket newSocket = null;
            running = true;
            while (running) {
                try {
                    if (localAddress == null) {
                        if (!useProxy)
                            newSocket = new Socket(address, port);
                        else
                            newSocket = getSocketUsingProxy();
                        if (newSocket == null)
                            continue;
                        configureBuffers(newSocket);
                        running = false;
                        break;
                    }
                    newSocket = new Socket(address, port, localAddress,
                                           localPort);
                    configureBuffers(newSocket);
                    running = false;
                    break;
                }
                catch (ConnectException ex) {
                    continue;
                }
                catch (IOException ex) {
                    running = false;
                    error = ex;
                    break;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    error = new IOException(ex.getMessage());
                    running = false;
                    break;
                }
            }
            socket = newSocket;
            //Let the Sleeper Thread know that we're finished
            //so the waiting caller stops waiting
            sleeper.setStop(true);
        }

        /**
         * Returns a socket opened through the configured proxy.
         *
         * @return Socket opened through proxy or null if failed
         */
        public Socket getSocketUsingProxy() throws Exception{
            Proxy p = null;
            Socket s = null;
            String host = null;
            if (proxyType == null) proxyType = threadStrings[0];
            boolean isHttp = proxyType.equals(threadStrings[2]);
            if (isHttp) {
                ProxyHTTP http = new ProxyHTTP(proxyHost, proxyPort);
                http.setUserPasswd(proxyUser, proxyPwd);
                p = http;
            }
            else if (proxyType.equals(threadStrings[0])) {
                ProxySOCKS5 socks = new ProxySOCKS5(proxyHost, proxyPort);
                socks.setUserPasswd(proxyUser, proxyPwd);
                p = socks;
            }
            else throw new Exception(threadStrings[1]);
            host = (address==null) ? hostName : address.getHostAddress();
            try {
                p.connect(null, host, port, timeout);
                s = p.getSocket();
                return s;
            }
            //Problem communicating with proxy
            catch (Exception e) {
                s = null;
                return s; //null
            }
        }

        /**
         * Returns whether this thread has connected socket.
         */
        public boolean isConnected() {
            return socket != null;
        }

        /**
         * Returns running status of this thread.
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * Sets running status of this thread.
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * Returns whether this thread encountered an error.
         */
        public boolean isError() {
            return error != null;
        }

        /**
         * Returns connected socket.
         */
        public Socket getSocket() {
            return socket;
        }

        /**
         * Returns encountered exception.
         */
        public IOException getException() {
            return error;
        }
        private void configureBuffers(Socket socket) throws SocketException{
            // set socket buffers if required
            if (sendBuffer > 0)
                socket.setSendBufferSize(sendBuffer);
            if (receiveBuffer > 0)
                socket.setReceiveBufferSize(receiveBuffer);
        }
        private void setSleeper(SleepThread sleeper) {
            this.sleeper = sleeper;
        }
    }

    static class SleepThread extends Thread {
        private volatile boolean stopped;
        private long delay;

        SleepThread(boolean stop, long delay) {
            stopped = stop;
            this.delay = delay;
        }
        public void setStop(boolean stop) {
            stopped = stop;
            if (!disabled && stopped) {
                try {
                    this.interrupt();
                }
                catch (Exception ex) {
                    //eat it
                }
            }
        }
        public boolean getStop() {
            return stopped;
        }
        public long getDelay() {
            return delay;
        }
        public void setDelay(long delay) {
            this.delay = delay;
        }
        @Override
        public void run() {
            try {
                sleep(delay);
                stopped = true;
            }
            catch (InterruptedException e) {
                stopped = true;
            }
        }
    }
}
