/*
 * Performs the SOCKS4 handshake over an open connection. It writes one connect request built from
 * the destination port, its IPv4 address and the username, reads one CommandResponse, and accepts
 * only the granted code. Messages pass through a shared codec over stream wrappers around the
 * connection, and each one is logged at FINER. The password parameter is never used.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.proxy.socks.protocol.v4.marshaling.MessageCodec;
import com.elrorio.inet.proxy.socks.protocol.v4.marshaling.Messages;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResult;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.connection.TransportChannel;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Socks4ProxyService implements ProxyService {

    private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode("") };

    /**
     * Configured once through Messages.init and shared by all instances; each call wraps the
     * connection in new streams rather than keeping state here.
     */
    private static final MessageCodec codec = Messages.init(new MessageCodec());

    private final Logger logger;

    public Socks4ProxyService(Logger logger) {
        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    @Override
    public TransportConnection2 openProxy(TransportConnection2 c, TransportAddress remote, String username, String password) throws IOException {
        ConnectionInputStream input = new ConnectionInputStream(c);
        ConnectionOutputStream output = new ConnectionOutputStream(c);
        // The destination must resolve to an Inet4Address, because an IPv6 address fails this cast
        // with ClassCastException; the username is passed through as is, including null.
        sendMessage(
            new ConnectRequest(
                remote.getPort(),
                (Inet4Address) remote.inetAddress(),
                username
            ),
            output,
            c
        );
        CommandResponse response = readMessage(CommandResponse.class, input, c);
        // Any result code other than REQUEST_GRANTED raises ServerException with the numeric code
        // appended. The connection stays open for the caller to close, as
        // ProxySocketConnector.connect does.
        if(response.result != CommandResult.REQUEST_GRANTED.code) {
            throw new ServerException(lookupStrings[3] + response.result);
        }
        return c;
    }

    private void sendMessage(Message message, OutputStream stream, TransportChannel channel) throws IOException {
        logOutgoing(channel, message);
        codec.write(message, stream);
    }

    /**
     * codec.read is given the requested type, and its result is cast back to M without a check, so
     * a mismatch surfaces only where the caller uses the value.
     */
    private <M extends Message> M readMessage(Class<M> type, InputStream stream, TransportChannel channel) throws IOException {
        Message response = codec.read(type, stream);
        logIncoming(channel, response);
        return (M) response;
    }

    private void logOutgoing(TransportChannel c, Message message) {
        // Formats and logs when FINER is enabled or the shared counter is nonzero; logger.log
        // still filters the record by level.
        if(ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[1], c.localAddress(), c.remoteAddress(), message));
        }
    }

    private void logIncoming(TransportChannel c, Message message) {
        if(ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[0], c.localAddress(), c.remoteAddress(), message));
        }
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its index modulo 5; index 3 uses key 61 and
        // index 8 (8 mod 5 = 3) uses it again. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
