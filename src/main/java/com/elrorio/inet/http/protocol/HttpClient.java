package com.elrorio.inet.http.protocol;

import com.elrorio.inet.http.protocol.marshaling.ChunkDecodingInputStream;
import com.elrorio.inet.http.protocol.marshaling.ChunkEncodingInputStream;
import com.elrorio.inet.http.protocol.marshaling.ClientCodec;
import com.elrorio.inet.http.protocol.marshaling.ContentHeader;
import com.elrorio.inet.http.protocol.messages.ConnectRequest;
import com.elrorio.inet.http.protocol.messages.DeleteRequest;
import com.elrorio.inet.http.protocol.messages.GetRequest;
import com.elrorio.inet.http.protocol.messages.HeadRequest;
import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.inet.http.protocol.messages.Message;
import com.elrorio.inet.http.protocol.messages.OptionsRequest;
import com.elrorio.inet.http.protocol.messages.PatchRequest;
import com.elrorio.inet.http.protocol.messages.PostRequest;
import com.elrorio.inet.http.protocol.messages.PutRequest;
import com.elrorio.inet.http.protocol.messages.RequestMessage;
import com.elrorio.inet.http.protocol.messages.ResponseMessage;
import com.elrorio.inet.http.protocol.messages.StatusCode;
import com.elrorio.inet.http.protocol.messages.TraceRequest;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.LimitedInputStream;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.transport.ByteMatcher;
import com.elrorio.util.network.transport.ConnectionProtector;
import com.elrorio.util.network.channel.BlockingChannel;
import com.elrorio.util.network.channel.MessageConnection;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportInputStream;
import com.elrorio.util.network.transport.TransportOutputStream;
import com.elrorio.util.network.transport.Transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conceptual representation of HTTP client
 */
public class HttpClient implements AutoCloseable {

    private static final String[] strings;
    protected static final int BUFFER_SIZE = 64 * 1024;
    protected static final int CHUNK_SIZE = 4 * 1024;

    protected final ByteMatcher<TransportConnection2> connector;
    protected final ConnectionProtector connectionProtector;
    protected final Codec<Message> messageCodec;
    protected final Logger logger;

    protected MessageConnection<Message> connection;
    protected InputStream connectionIn;
    protected OutputStream connectionOut;

    /**
     * Creates an HTTP client that uses the default message codec.
     * @param connectionFactory connection factory
     * @param connectionProtector connection protector
     * @param logger logger
     * @return HTTP client with the default message codec
     */
    public static HttpClient defaultClientFor(ByteMatcher<TransportConnection2> connectionFactory,
                                              ConnectionProtector connectionProtector, Logger logger) {
        return new HttpClient(connectionFactory, connectionProtector, ClientCodec.defaultCodec(), logger);
    }

    public HttpClient(ByteMatcher<TransportConnection2> connector, ConnectionProtector connectionProtector,
                      Codec<Message> messageCodec, Logger logger) {
        Checks.checkNotNull(connector);
        this.connector = connector;

        Checks.checkNotNull(connectionProtector);
        this.connectionProtector = connectionProtector;

        Checks.checkNotNull(messageCodec);
        this.messageCodec = messageCodec;

        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    public TransportAddress localAddress() {
        return connection == null ? null : connection.localAddress();
    }

    public TransportAddress remoteAddress() {
        return connection == null ? null : connection.remoteAddress();
    }

    public HttpClient open() throws OperationException {
        TransportConnection2 transport = null;
        try {
            transport = connector.connect();
            connectionProtector.protect(transport);

            connection = new BlockingChannel<>(transport, messageCodec);
            connectionIn = new TransportInputStream(transport);
            connectionOut = new TransportOutputStream(transport);

            logConnectionCreated();

            return this;
        } catch (Exception e) {
            Transports.closeQuietly(transport);
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void close() {
        if (connection != null && !connection.closed()) {
            connection.close();
            logConnectionClosed();
        }
    }

    public Response connect(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            ConnectRequest message = new ConnectRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response head(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            HeadRequest message = new HeadRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            Response response = exchange(message, listener);
            return new Response(response.protocolVersion, response.statusCode,
                    response.reasonPhrase, response.headers, new com.elrorio.util.io.EmptyInputStream());
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response options(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            OptionsRequest message = new OptionsRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response trace(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            TraceRequest message = new TraceRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response get(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            GetRequest message = new GetRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response patch(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            PatchRequest message = new PatchRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response put(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            PutRequest message = new PutRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response post(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            PostRequest message = new PostRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public Response delete(Request request, IntermediateResponseListener listener) throws IOException {
        try {
            InputStream body = messageBodyFor(request);
            DeleteRequest message = new DeleteRequest(request.uri, request.protocolVersion,
                    request.headers.toArray(), body);
            return exchange(message, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    public InputStream inputStream() {
        return connectionIn;
    }

    public OutputStream outputStream() {
        return connectionOut;
    }

    /**
     * Send request message, receive response. After an intermediate response the request body is sent
     * and the final response is received.
     * @param requestMessage request
     * @param intermediateResponseListener listener notified of an intermediate response
     * @return response
     * @throws Exception if the exchange fails
     */
    protected Response exchange(RequestMessage requestMessage,
                                IntermediateResponseListener intermediateResponseListener) throws Exception {
        send(requestMessage);
        Response response = receive();
        if (response.intermediate()) {
            intermediateResponseListener.onResponse(this, response);

            IoHelper.copy(requestMessage.body, connectionOut, BUFFER_SIZE);
            connectionOut.flush();

            response = receive();
        }
        return response;
    }

    /**
     * Send request message over the client connection
     * @param requestMessage request message
     * @throws Exception if the message cannot be written
     */
    protected void send(RequestMessage requestMessage) throws Exception {
        logOutgoingMessage(requestMessage);
        connection.write(requestMessage);
    }

    /**
     * Receive response
     */
    protected Response receive() throws Exception {
        ResponseMessage responseMessage = (ResponseMessage) connection.read();
        logIncomingMessage(responseMessage);
        Response response = responseFor(responseMessage);
        assertNoErrors(response);
        return response;
    }

    /**
     * Create response from {@link ResponseMessage}
     * @param responseMessage response message
     * @return the response
     */
    protected Response responseFor(ResponseMessage responseMessage) throws Exception {
        Headers responseHeaders = new Headers(responseMessage.headers);
        Headers trailerHeaders = new Headers();

        InputStream rawBody = responseMessage.body;
        InputStream body = rawBody;
        Long contentLength = (Long) ContentHeader.CONTENT_LENGTH.of(responseHeaders);
        if (StatusCode.contentNotExpected(responseMessage.statusCode)) {
            body = new com.elrorio.util.io.EmptyInputStream();
        } else {
            if (contentLength != null) {
                body = new LimitedInputStream(rawBody, contentLength, false);
            } else {

                if ((Boolean) ContentHeader.TRANSFER_ENCODING_CHUNKED.of(responseHeaders)) {
                    body = new ChunkDecodingInputStream(rawBody, trailerHeaders);
                }
            }
        }

        return new Response(responseMessage.protocolVersion, responseMessage.statusCode,
                responseMessage.reasonPhrase, responseHeaders, body, trailerHeaders);
    }

    /**
     * Message body for request:
     * - content-length is provided - the request body limited to the given length is sent.
     * - content-length is not provided + transfer-encoding: chunked is provided - the request body is sent in chunks
     * - raw body is sent if neither {@link ContentHeader#CONTENT_LENGTH} nor {@link ContentHeader#TRANSFER_ENCODING_CHUNKED}
     * is present.
     *
     * @param request request
     * @return message body
     */
    protected InputStream messageBodyFor(Request request) {
        Long contentLength = (Long) ContentHeader.CONTENT_LENGTH.of(request.headers);
        if (contentLength != null) {
            return new LimitedInputStream(request.body, contentLength, false);
        }
        if ((Boolean) ContentHeader.TRANSFER_ENCODING_CHUNKED.of(request.headers)) {
            return new ChunkEncodingInputStream(request.body, CHUNK_SIZE, request.trailerHeaders);
        }
        return request.body;
    }


    protected void assertNoErrors(Response response) throws ServerException {
        if (response.error())
            throw new ServerException(response);

    }

    /*
        Logging
     */

    protected void logConnectionCreated() {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, String.format(strings[0], connection.localAddress(),
                    connection.remoteAddress()));

    }

    protected void logConnectionClosed() {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, String.format(strings[1], connection.localAddress(),
                    connection.remoteAddress()));

    }

    protected void logIncomingMessage(Message responseMessage) {
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, String.format(strings[2], connection.localAddress(),
                    connection.remoteAddress(), responseMessage));

    }

    protected void logOutgoingMessage(Message responseMessage) {
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, String.format(strings[3], connection.localAddress(),
                    connection.remoteAddress(), responseMessage));

    }

    /**
     * Thrown when the server answers with an error response.
     */
    public static class ServerException extends OperationException {
        public final Response response;
        private static final String messageFormat;

        public ServerException(Response response) {
            super(String.format(messageFormat, response.reasonPhrase, response.statusCode));
            Checks.checkNotNull(response);
            this.response = response;
        }
        static {

            char[] charArray = "".toCharArray();
            int length = charArray.length;
            char[] toCharArray = charArray;
            for (int i = 0; (length = length) > i; i++) {
                charArray = toCharArray;
                char[] cArr = toCharArray;
                int i2 = i;
                cArr[i2] = (char) (cArr[i2] ^ (i % 5 == 0 ? 22 : i % 5 == 1 ? '1' : i % 5 == 2 ? 'o' : i % 5 == 3 ? 'x' : '\u0001'));
            }
            messageFormat = new String(charArray).intern();
        }
    }

    public static class OperationException extends IOException {
        public static OperationException wrap(Throwable throwable) {
            if (!(throwable instanceof OperationException)) {
                return new OperationException(throwable);
            }
            return (OperationException) throwable;
        }

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        public OperationException(Throwable cause) {
            super(cause);
        }
    }


    /**
     * Used to process intermediate responses. After such a response the client goes on sending the request body.
     */
    public interface IntermediateResponseListener {

        /**
         * Default implementation does nothing.
         */
        static IntermediateResponseListener NULL = new IntermediateResponseListener() {
            @Override
            public void onResponse(HttpClient client, Response response) {
            }
        };

        /**
         * Response received.
         * @param client client
         * @param response intermediate response
         */
        void onResponse(HttpClient client, Response response);

    }

    static {
        int i = 0;
        String[] decryptedStrings = new String[4];
        String string = "";
        char c = 65535;
        decrypt:
        while (true) {
            char c2 = c;
            char[] charArray = string.toCharArray();
            int length = charArray.length;
            for (int j = 0; j < length; j++) {
                charArray[j] = (char) (charArray[j] ^ (j % 5 == 0 ? 97 : j % 5 == 1 ? 125 : j % 5 == 2 ? 16 : j % 5 == 3 ? 49 : 64));
            }
            string = new String(charArray).intern();
            switch (c2) {
                default:
                    decryptedStrings[i] = string;
                    i = 1;
                    string = "";
                    c = 0;
                    continue;
                case 0:
                    decryptedStrings[i] = string;
                    i = 2;
                    string = "";
                    c = 1;
                    continue;
                case 1:
                    decryptedStrings[i] = string;
                    i = 3;
                    string = "";
                    c = 2;
                    continue;
                case 2:
                    decryptedStrings[i] = string;
                    break decrypt;
            }
        }
        strings = decryptedStrings;
    }
}
