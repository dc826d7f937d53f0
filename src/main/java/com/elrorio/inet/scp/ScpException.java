/*
 * An IOException for SCP connection or transfer failures.
 */
package com.elrorio.inet.scp;

import com.elrorio.util.ApiMarker;

import java.io.IOException;

/**
 * Failure of an SCP connection or transfer.
 */
@ApiMarker
public class ScpException extends IOException {

    public ScpException(String message) {
        super(message);
    }

    public ScpException(Throwable cause) {
        // Takes the cause's message, or its toString when that is null; a null cause throws
        // NullPointerException.
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
