package com.elrorio.inet.http;

/**
 * Thrown when an HTTP request cannot be built, sent or answered.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Returns the exception itself if it is an <code>HttpException</code>, else one that wraps it. */
    public static HttpException wrap(Exception e) {
        // An HttpException comes back unchanged. Any other exception becomes the cause, and its
        // message, which may be null, is kept.
        return e instanceof HttpException ? (HttpException) e : new HttpException(e.getMessage(), e);
    }
}
