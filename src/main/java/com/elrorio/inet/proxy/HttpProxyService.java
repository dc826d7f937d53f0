/*
 * Tunnels a connection through an HTTP proxy by writing one CONNECT request over a message channel
 * wrapped around the existing transport connection and reading one reply back. openProxy builds
 * the request, exchange runs send and then receive, and receive turns the reply into a Response
 * and throws HttpClient.ServerException when that response reports an error. Both directions are
 * logged at FINER through the injected logger. On success the same connection object that was
 * passed in is returned, with the proxy's reply already consumed from it.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.http.protocol.HttpClient;
import com.elrorio.inet.http.protocol.Response;
import com.elrorio.inet.http.protocol.marshaling.ClientCodec;
import com.elrorio.inet.http.protocol.messages.ConnectRequest;
import com.elrorio.inet.http.protocol.messages.Header;
import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.inet.http.protocol.messages.Message;
import com.elrorio.inet.http.protocol.messages.RequestMessage;
import com.elrorio.inet.http.protocol.messages.ResponseMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.StringUtils;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.EmptyInputStream;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.connection.CodecChannel;
import com.elrorio.util.network.connection.MessageChannel;
import com.elrorio.util.network.connection.TransportChannel;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a connection with the remote machine specified by the supplied target address behind the HTTP proxy.
 * <p>
 * This class sends an HTTP CONNECT request to the proxy.
 * In case of successful response from the server, opens the proxy; an error response is thrown
 * as {@link HttpClient.ServerException}.
 *
 * @see HttpClient
 */
public class HttpProxyService implements ProxyService {

    private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode("") };

    /**
     * One static codec serves every instance and every call, because each openProxy wraps it in a
     * fresh CodecChannel around the given connection.
     */
    private static final Codec<Message> codec = ClientCodec.defaultCodec();
    private final Logger logger;

    public HttpProxyService(Logger logger) {
        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    @Override
    public TransportConnection2 openProxy(TransportConnection2 c, TransportAddress remote, String username, String password) throws IOException {
        // Snapshot of the shared counter: the header choice uses this value, and the increment
        // below writes back the snapshot plus one instead of rereading the field.
        int state = ProxyDescriptor.state;
        MessageChannel<Message> channel = new CodecChannel<Message>(c, codec);
        // The CONNECT target is formatted from the remote host and port; the port is boxed as an
        // Integer for String.format.
        String target = String.format(lookupStrings[2], remote.getHost(), Integer.valueOf(remote.getPort()));
        int headerCount = StringUtils.isEmpty(username) ? 1 : 0;
        // exchange throws before returning when the proxy answers with an error, so the connection
        // is returned only after a successful reply; the parsed Response itself is discarded.
        exchange(new ConnectRequest(
            target,
            lookupStrings[3],
            state == 0 ? new Header[0] : new Header[headerCount],
            new EmptyInputStream()),
            channel
        );
        // When the flag on the sftp message class is set, the shared counter advances, which
        // changes how Proxy.serviceFor, the descriptor's credential normalization and the FINER
        // log guards behave on later calls.
        if(com.elrorio.inet.sftp.protocol.messages.Message.flag) {
            ProxyDescriptor.state = state + 1;
        }
        return c;
    }

    /**
     * The request is fully written before the reply is read, so each CONNECT pairs with exactly
     * one response on the channel.
     */
    protected Response exchange(RequestMessage request, MessageChannel<Message> c) throws IOException {
        send(request, c);
        return receive(c);
    }

    protected void send(RequestMessage request, MessageChannel<Message> c) throws IOException {
        logOutgoing(c, request);
        c.write(request);
    }

    protected Response receive(MessageChannel<Message> c) throws IOException {
        // The cast requires the codec to decode the proxy's reply as a ResponseMessage; any other
        // message type fails here with ClassCastException.
        ResponseMessage messageResponse = (ResponseMessage)c.read();
        logIncoming(c, messageResponse);
        Response response = responseFor(messageResponse);
        assertNoErrors(response);
        return response;
    }

    /**
     * Copies the status line and headers from the parsed message; the body is an empty stream and
     * the final Headers argument is empty.
     */
    protected Response responseFor(ResponseMessage incoming) throws IOException {
        return new Response(
            incoming.protocolVersion,
            incoming.statusCode,
            incoming.reasonPhrase,
            new Headers(incoming.headers),
            new EmptyInputStream(),
            new Headers()
        );
    }

    /**
     * What counts as an error is decided by Response.error(); the thrown exception carries the
     * whole response.
     */
    protected void assertNoErrors(Response response) throws IOException {
        if(response.error()) {
            throw new HttpClient.ServerException(response);
        }
    }

    private void logOutgoing(TransportChannel c, Message request) {
        // Formats and logs when FINER is enabled, or whenever the shared counter is nonzero; in
        // that case logger.log still drops the record if FINER is not loggable.
        if(ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[1], c.localAddress(), c.remoteAddress(), request));
        }
    }

    private void logIncoming(TransportChannel c, Message response) {
        if(ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[0], c.localAddress(), c.remoteAddress(), response));
        }
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5, so the keys repeat every
        // five characters; for example, index 7 gives 7 mod 5 = 2 and uses key 45. The result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
