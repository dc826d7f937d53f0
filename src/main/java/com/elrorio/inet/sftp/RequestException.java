package com.elrorio.inet.sftp;

import com.elrorio.util.ApiMarker;

/**
 * A request that the server answered with an error status.
 */
@ApiMarker
public class RequestException extends SftpException {

    public final int statusCode;

    /**
     * The code is the server's status value, and the message becomes the exception text.
     */
    public RequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
