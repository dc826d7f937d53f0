package com.elrorio.inet.http.protocol.messages;

/**
 * HTTP status codes.
 */
public final class StatusCode {

    /**
     * @return whether a response with this status never has a body (1xx, 204 No Content, 304 Not Modified)
     */
    public static boolean contentNotExpected(int statusCode) {
        // Such a response ends after its headers, whatever Content-Length it sends.
        return (statusCode >= 100 && statusCode < 200) || statusCode == 204 || statusCode == 304;
    }

    private StatusCode() {
    }
}
