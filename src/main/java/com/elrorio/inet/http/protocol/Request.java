package com.elrorio.inet.http.protocol;

import com.elrorio.inet.http.protocol.messages.Headers;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.InputStream;

/**
 * Required information for request.
 * Request contains {@link Headers} and a request body; when the body is sent
 * in chunks trailer headers may be specified.
 *
 * It is responsibility of caller to close {@link #body}. {@link Request#close()} does this automatically.
 */
public class Request implements AutoCloseable {

    private static final String[] labels;

    /**
     * HTTP protocol version.
     */
    public final String protocolVersion;

    /**
     * URI to execute request on.
     */
    public final String uri;

    /**
     * Request headers.
     */
    public final Headers headers;

    /** 
     * Request body
     */
    public final InputStream body;

    /**
     * Trailer headers
     */
    public final Headers trailerHeaders;

    /**
     * Creates a request with the given parameters.
     *
     * @param protocolVersion the HTTP protocol version.
     * @param uri the URI to execute this request on.
     * @param headers the request headers.
     * @param body request body
     * @param trailerHeaders trailer headers
     */
    public Request(String protocolVersion, String uri,
                   Headers headers, InputStream body, Headers trailerHeaders) {
        Checks.checkNotNull(protocolVersion);
        this.protocolVersion = protocolVersion;
        Checks.checkNotNull(uri);
        this.uri = uri;
        Checks.checkNotNull(headers);
        this.headers = headers;
        Checks.checkNotNull(body);
        this.body = body;
        Checks.checkNotNull(trailerHeaders);
        this.trailerHeaders = trailerHeaders;
    }

    /**
     * Equivalent to {@code new Request(protocolVersion, uri, headers, body, new Headers())}.
     * @param protocolVersion the HTTP protocol version.
     * @param uri the URI to execute this request on.
     * @param headers the request headers.
     * @param body body
     */
    public Request(String protocolVersion, String uri, Headers headers, InputStream body) {
        this(protocolVersion, uri, headers, body, new Headers());
    }

    @Override
    public void close() {
        IoHelper.closeQuietly(body);
    }

    @Override
    public String toString() {
        return labels[4] +
                protocolVersion + '\'' +
                labels[2] +
                uri + '\'' +
                labels[1] +
                headers + 
                labels[3] +
                body +
                labels[0] +
                trailerHeaders +
                '}';
    }

    static {
        int i = 0;
        String[] decryptedStrings = new String[5];
        String string = "";
        char c = 65535;
        decrypt:
        while (true) {
            char c2 = c;
            char[] charArray = string.toCharArray();
            int length = charArray.length;
            for (int j = 0; j < length; j++) {
                charArray[j] = (char) (charArray[j] ^ (j % 5 == 0 ? 124 : j % 5 == 1 ? 61 : j % 5 == 2 ? 97 : j % 5 == 3 ? 50 : 113));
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
                    i = 4;
                    string = "";
                    c = 3;
                    continue;
                case 3:
                    decryptedStrings[i] = string;
                    break decrypt;
            }
        }
        labels = decryptedStrings;
    }
}
