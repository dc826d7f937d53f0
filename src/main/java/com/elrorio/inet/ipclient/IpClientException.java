package com.elrorio.inet.ipclient;

/**
 * Thrown when an <code>IpClient</code> cannot connect or disconnect.
 */
public class IpClientException extends Exception {

    /**
     * Keeps the underlying failure as cause, so its stack trace stays available.
     */
    public IpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
