package com.elrorio.util.network.socket;

import com.elrorio.util.Time;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>Socket options applied to plain and datagram sockets; <code>null</code> values are left unchanged.</p>
 */
public class SocketTransportOptions {

    // Static --------------------------------------------------------------------------------------

    public static SocketTransportOptions defaults() {
        return new SocketTransportOptions(true, null, null, null, true, null, null, null);
    }

    // Instance ------------------------------------------------------------------------------------

    public final boolean reuseAddress;
    public final Integer receiveBufferSize;
    public final Integer sendBufferSize;
    public final Integer trafficClass;
    public final Boolean tcpNoDelay;
    public final Boolean keepAlive;
    public final Time soLinger;
    public final Time soTimeout;

    /**
     * <p>Creates a new <code>SocketTransportOptions</code> instance.</p>
     *
     * @param reuseAddress        whether to enable address reuse
     * @param receiveBufferSize   receive buffer size
     * @param sendBufferSize      send buffer size
     * @param trafficClass        traffic class
     * @param tcpNoDelay          TCP no delay flag
     * @param keepAlive           keep alive flag
     * @param soLinger            linger time
     * @param soTimeout           read timeout
     */
    public SocketTransportOptions(boolean reuseAddress, Integer receiveBufferSize,
                                  Integer sendBufferSize, Integer trafficClass,
                                  Boolean tcpNoDelay, Boolean keepAlive,
                                  Time soLinger, Time soTimeout) {
        this.reuseAddress = reuseAddress;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
        this.trafficClass = trafficClass;
        this.tcpNoDelay = tcpNoDelay;
        this.keepAlive = keepAlive;
        this.soLinger = soLinger;
        this.soTimeout = soTimeout;
    }


    /**
     * <p>Applies the options to the given socket.</p>
     *
     * @param socket socket to configure
     * @return the same socket
     * @throws SocketException if an option cannot be set
     */
    public Socket apply(Socket socket) throws SocketException {
        if (reuseAddress)
            socket.setReuseAddress(true);

        if (receiveBufferSize != null)
            socket.setReceiveBufferSize(receiveBufferSize);

        if (sendBufferSize != null)
            socket.setSendBufferSize(sendBufferSize);

        if (trafficClass != null)
            socket.setTrafficClass(trafficClass);

        if (tcpNoDelay != null)
            socket.setTcpNoDelay(tcpNoDelay);

        if (keepAlive != null)
            socket.setKeepAlive(keepAlive);

        if (soLinger != null)
            socket.setSoLinger(true, (int) soLinger.toSeconds());

        if (soTimeout != null)
            socket.setSoTimeout((int) soTimeout.toMillis());

        return socket;
    }


    /**
     * <p>Applies the options that datagram sockets support to the given socket.</p>
     *
     * @param socket socket to configure
     * @return the same socket
     * @throws SocketException if an option cannot be set
     */
    public DatagramSocket applyDatagram(DatagramSocket socket) throws SocketException {
        if (reuseAddress)
            socket.setReuseAddress(true);

        if (receiveBufferSize != null)
            socket.setReceiveBufferSize(receiveBufferSize);

        if (sendBufferSize != null)
            socket.setSendBufferSize(sendBufferSize);

        if (trafficClass != null)
            socket.setTrafficClass(trafficClass);

        if (soTimeout != null)
            socket.setSoTimeout((int) soTimeout.toMillis());

        return socket;
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return strings[3] + reuseAddress +
                strings[7] + receiveBufferSize + strings[1] + sendBufferSize + strings[2] + trafficClass + strings[0]
                + tcpNoDelay +
                strings[4] + keepAlive + strings[6] + soLinger + strings[5] + soTimeout + '}';
    }

    // Private -------------------------------------------------------------------------------------


    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // XOR-decodes each constant with a five-character key
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 49;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

}
