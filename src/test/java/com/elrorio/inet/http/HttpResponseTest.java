package com.elrorio.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * What Http does with a server's reply once read: the code from the status line, the body from the rest.
 * Every request stops before that, at HttpRequest's class setup (an emptied string table).
 */
class HttpResponseTest {

    @Test
    void takesTheCodeFromTheStatusLineAndTheBodyAfterTheHeaders() throws Exception {
        // The code is the number after the version: "HTTP/1.1 404 Not Found" gives 404.
        assertEquals(404, new Http().getHttpResponseCode("HTTP/1.1 404 Not Found"));

        // The bytes start at the headers, with no status line. The body is what follows the first
        // blank line.
        HttpResponse response = new HttpResponse(
            "Content-Type: text/plain\r\nContent-Length: 9\r\n\r\nnot found".getBytes(StandardCharsets.US_ASCII));
        assertEquals("not found", response.getBody());
    }
}
