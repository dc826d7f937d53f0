package com.elrorio.inet.http.protocol;

import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.InputStream;

/**
 * Response to a request: status, headers, body and the trailer headers of a chunked body.
 *
 * It is responsibility of caller to close {@link #body}. {@link Response#close()} does this automatically.
 */
public class Response implements AutoCloseable {

    public final String protocolVersion;
    public final int statusCode;
    public final String reasonPhrase;
    public final Headers headers;
    public final InputStream body;

    /**
     * Trailer headers; filled in when a chunked body has been read to its end.
     */
    public final Headers trailerHeaders;

    public Response(String protocolVersion, int statusCode, String reasonPhrase,
                    Headers headers, InputStream body, Headers trailerHeaders) {
        // protocolVersion, headers, body and trailerHeaders are required; statusCode and
        // reasonPhrase are taken as given.
        Checks.checkNotNull(protocolVersion);
        this.protocolVersion = protocolVersion;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        Checks.checkNotNull(headers);
        this.headers = headers;
        Checks.checkNotNull(body);
        this.body = body;
        Checks.checkNotNull(trailerHeaders);
        this.trailerHeaders = trailerHeaders;
    }

    /**
     * Without trailers given, an empty Headers is made, so trailerHeaders is never null.
     */
    public Response(String protocolVersion, int statusCode, String reasonPhrase, Headers headers, InputStream body) {
        this(protocolVersion, statusCode, reasonPhrase, headers, body, new Headers());
    }

    /**
     * @return whether this is an informational (1xx) response, after which the final response follows
     */
    public boolean intermediate() {
        return statusCode >= 100 && statusCode < 200;
    }

    /**
     * @return whether the status is a client or server error (4xx, 5xx)
     */
    public boolean error() {
        // Any status from 400 up counts, including codes above 599.
        return statusCode >= 400;
    }

    @Override
    public void close() {
        // The body is closed quietly, since close declares no exception for callers to handle.
        IoHelper.closeQuietly(body);
    }
}
