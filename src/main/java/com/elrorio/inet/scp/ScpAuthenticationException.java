/*
 * An ScpException with the fixed message "Authentication failed", for refused credentials.
 */
package com.elrorio.inet.scp;

import com.elrorio.util.ApiMarker;

/**
 * The server refused the credentials.
 */
@ApiMarker
public class ScpAuthenticationException extends ScpException {

    public ScpAuthenticationException() {
        super("Authentication failed");
    }
}
