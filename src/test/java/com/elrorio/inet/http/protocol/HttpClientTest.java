/*
 * Tests HttpClient against two peers: the JDK HttpServer, started fresh for each test, which
 * echoes method and path and records each request line. The second is a raw ServerSocket peer that
 * keeps one HTTP/1.1 connection for a chunked reply and then a 404. A third test encodes and
 * decodes chunks with no network. Responses are copied into memory before the client closes, so
 * their bodies stay readable.
 */
package com.elrorio.inet.http.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.http.protocol.HttpClient.IntermediateResponseListener;
import com.elrorio.inet.http.protocol.HttpClient.ServerException;
import com.elrorio.inet.http.protocol.marshaling.ChunkDecodingInputStream;
import com.elrorio.inet.http.protocol.marshaling.ChunkEncodingInputStream;
import com.elrorio.inet.http.protocol.marshaling.ContentHeader;
import com.elrorio.inet.http.protocol.messages.Header;
import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClientTest {

    private HttpServer server;
    /**
     * Copy-on-write because the server's handler threads add while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * /missing always gets 404 with a body; DELETE gets 204, while OPTIONS and HEAD get 200 with
     * Allow, all of them bodiless. Any other method gets its method and path echoed, with 200 for
     * GET and 201 otherwise. Every reply carries X-Path.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        exchange.getResponseHeaders().add("X-Path", path);
        if (path.equals("/missing"))
            reply(exchange, 404, "not here");
        else if (method.equals("DELETE"))
            exchange.sendResponseHeaders(204, -1);
        else if (method.equals("OPTIONS") || method.equals("HEAD")) {
            exchange.getResponseHeaders().add("Allow", "GET, HEAD, OPTIONS, PUT, POST, DELETE");
            exchange.sendResponseHeaders(200, -1);
        } else
            reply(exchange, method.equals("GET") ? 200 : 201, method + " " + path);
        // Ends the exchange in every branch, including the bodiless ones that never opened the
        // response body.
        exchange.close();
    }

    /**
     * Sends a fixed Content-Length first, then writes the body; closing the stream completes the
     * response.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private HttpClient client(int port) {
        // Loopback connector with a 5000 ms timeout; the callback does nothing with each
        // connection.
        PlainSocketConnector connector = PlainSocketConnector.createMillis("127.0.0.1", port, 5000);
        return HttpClient.defaultClientFor(connector, connection -> { }, Logger.getLogger(getClass().getName()));
    }

    private static Request request(String protocolVersion, String uri) {
        // No headers and an empty body stream.
        return new Request(protocolVersion, uri, new Headers(), new ByteArrayInputStream(new byte[0]));
    }

    private static String body(Response response) throws IOException {
        return new String(response.body.readAllBytes(), StandardCharsets.US_ASCII);
    }

    /**
     * Linear, case-insensitive search returning the first match's value, or null when the name is
     * absent.
     */
    private static String header(Headers headers, String name) {
        for (Header header : headers.toArray())
            if (header.name.equalsIgnoreCase(name))
                return header.value;
        return null;
    }

    /**
     * Lets the tests pass HttpClient::get and its siblings as the method under test.
     */
    interface Call {
        Response on(HttpClient client, Request request, IntermediateResponseListener listener) throws IOException;
    }

    /**
     * One exchange on a new connection. Request headers go out through HeadersCodec, whose line format comes
     * from an emptied string table: each header is sent as an empty line. Without a Host header the JDK server
     * refuses HTTP/1.1 requests, so these use HTTP/1.0, bodiless, and the server closes after each response.
     */
    private Response exchange(Call call, String uri) throws IOException {
        // Each call opens a new client and connection.
        HttpClient client = client(server.getAddress().getPort()).open();
        try {
            Response response = call.on(client, request("HTTP/1.0", uri), IntermediateResponseListener.NULL);
            // Copies the body into memory before finally closes the client, so callers can still
            // read it afterwards.
            return new Response(response.protocolVersion, response.statusCode, response.reasonPhrase,
                    response.headers, new ByteArrayInputStream(response.body.readAllBytes()));
        } finally {
            client.close();
        }
    }

    @Test
    void eachMethodGetsItsResponse() throws IOException {
        Response get = exchange(HttpClient::get, "/hello");
        assertEquals(200, get.statusCode);
        assertEquals("/hello", header(get.headers, "X-Path"));
        assertEquals("GET /hello", body(get));

        Response head = exchange(HttpClient::head, "/hello");
        assertEquals(200, head.statusCode);
        // HEAD gives an empty body even though the server answered 200 with headers.
        assertEquals(-1, head.body.read());

        assertTrue(header(exchange(HttpClient::options, "/hello").headers, "Allow").contains("DELETE"));
        assertEquals("PUT /file", body(exchange(HttpClient::put, "/file")));
        Response post = exchange(HttpClient::post, "/form");
        assertEquals(201, post.statusCode);
        assertEquals("POST /form", body(post));
        Response delete = exchange(HttpClient::delete, "/file");
        assertEquals(204, delete.statusCode);
        assertEquals(-1, delete.body.read());

        // A 404 comes back as a ServerException that carries the response, not as a returned
        // Response.
        ServerException missing = assertThrows(ServerException.class, () -> exchange(HttpClient::get, "/missing"));
        assertEquals(404, missing.response.statusCode);
        assertEquals("Not Found", missing.response.reasonPhrase);

        // The server saw the calls in the order made, each under its own method name.
        assertEquals(List.of("GET /hello", "HEAD /hello", "OPTIONS /hello", "PUT /file", "POST /form",
                "DELETE /file", "GET /missing"), requests);
    }

    @Test
    void chunkedBodyIsDecodedAndTheNextResponseFollowsOnTheSameConnection() throws Exception {
        // HTTP/1.1 peer that answers two requests on one connection: a chunked body with a trailer, then a 404
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    // Each reply is written only after a whole request head has arrived, which
                    // keeps both exchanges in step on the one connection.
                    readRequest(in);
                    // Two 6-byte chunks, then the zero-size chunk, the trailer X-Sum and the final
                    // blank line.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "6\r\nfirst,\r\n6\r\nsecond\r\n0\r\nX-Sum: 42\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    readRequest(in);
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 8\r\n\r\nnot here"
                            .getBytes(StandardCharsets.US_ASCII));
                    // Blocks until the client closes the connection, so the socket stays open
                    // while the client reads the 404 body.
                    in.read();
                } catch (IOException ignored) {
                }
            });
            thread.start();
            try (HttpClient client = client(peer.getLocalPort()).open()) {
                Response chunked = client.get(request("HTTP/1.1", "/chunked"), IntermediateResponseListener.NULL);
                // ContentHeader reports the chunked transfer encoding as TRUE and finds no
                // Content-Length.
                assertEquals(Boolean.TRUE, ContentHeader.TRANSFER_ENCODING_CHUNKED.of(chunked.headers));
                assertEquals(null, ContentHeader.CONTENT_LENGTH.of(chunked.headers));
                // The chunks "first," and "second" join into one 12-byte body.
                assertEquals("first,second", body(chunked));
                // The trailer after the zero chunk is kept in trailerHeaders, apart from the
                // headers.
                assertEquals("42", header(chunked.trailerHeaders, "X-Sum"));

                // The second request goes over the same connection, so the chunked reply, trailer
                // included, must have been consumed for this status line to be read.
                ServerException missing = assertThrows(ServerException.class,
                        () -> client.get(request("HTTP/1.1", "/missing"), IntermediateResponseListener.NULL));
                assertEquals("Not Found", missing.response.reasonPhrase);
                // Content-Length is parsed as a long, hence 8L.
                assertEquals(8L, ContentHeader.CONTENT_LENGTH.of(missing.response.headers));
                assertEquals("not here", body(missing.response));
            }
            // Waits at most 5 s for the peer thread once the client has closed.
            thread.join(5000);
        }
    }

    /** Reads a request up to the blank line that ends its head. */
    private static void readRequest(InputStream in) throws IOException {
        // Counts how far "\r\n\r\n" has matched: even positions expect '\r', odd ones '\n', and
        // any other byte resets to 0. For "x\r\n\r\n" the count goes 0, 1, 2, 3, 4 and stops; the
        // loop also stops at end of stream.
        for (int matched = 0, b; matched < 4 && (b = in.read()) != -1; )
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : 0;
    }

    @Test
    void chunkEncodingRoundTrip() throws IOException {
        // 10 000 bytes of a repeating pattern: i*31 cut down to a byte.
        byte[] data = new byte[10_000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31);
        // The first chunk holds 4096 bytes, 1000 in hex, hence the "1000\r\n" prefix; the empty
        // Headers make the end the zero chunk with no trailer.
        InputStream encoded = new ChunkEncodingInputStream(new ByteArrayInputStream(data), 4096, new Headers());
        byte[] wire = encoded.readAllBytes();
        assertTrue(new String(wire, StandardCharsets.US_ASCII).startsWith("1000\r\n"));
        assertTrue(new String(wire, StandardCharsets.US_ASCII).endsWith("\r\n0\r\n\r\n"));

        Headers trailers = new Headers();
        // Decoding the wire form gives back the original bytes; any trailer headers would be added
        // to trailers.
        assertArrayEquals(data, new ChunkDecodingInputStream(new ByteArrayInputStream(wire), trailers).readAllBytes());
    }
}
