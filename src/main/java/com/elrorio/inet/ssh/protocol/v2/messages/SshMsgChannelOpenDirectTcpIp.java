/*
 * Holds a request to open a channel that forwards to a TCP host and port, together with the
 * address and port the connection came from. The sender channel, window size and maximum packet
 * size are kept by the SshMsgChannelOpen superclass. This class adds the four forwarding fields
 * and dispatches itself to its own nested handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_OPEN of the type "direct-tcpip".
 */
public class SshMsgChannelOpenDirectTcpIp extends SshMsgChannelOpen<SshMsgChannelOpenDirectTcpIp.Handler> {

    /**
     * The host the receiving side is asked to connect to, with portToConnect as its port.
     */
    public final String hostToConnect;
    public final int portToConnect;
    /**
     * The address of the connection that originated the forwarding, with originatorPort as its
     * port.
     */
    public final String originatorAddress;
    public final int originatorPort;

    public SshMsgChannelOpenDirectTcpIp(int senderChannel, long initialWindowSize, int maxPacketSize, String hostToConnect, int portToConnect, String originatorAddress, int originatorPort) {
        // The common channel-open fields are stored by the superclass before the forwarding fields
        // are set.
        super(senderChannel, initialWindowSize, maxPacketSize);
        this.hostToConnect = hostToConnect;
        this.portToConnect = portToConnect;
        this.originatorAddress = originatorAddress;
        this.originatorPort = originatorPort;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // The string fields are printed in quotes, so an empty host shows as '' and a null host
        // shows as 'null'.
        return "SshMsgChannelOpenDirectTcpIp{" +
                "senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                ", hostToConnect=" + '\'' + hostToConnect + '\'' +
                ", portToConnect=" + portToConnect +
                ", originatorAddress=" + '\'' + originatorAddress + '\'' +
                ", originatorPort=" + originatorPort +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenDirectTcpIp message, Connection<Message> connection);
    }
}
