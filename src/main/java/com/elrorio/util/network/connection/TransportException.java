package com.elrorio.util.network.connection;

import com.elrorio.util.network.channel.ConnectionException;

/**
 * <p>Thrown when the transport layer of a connection fails.</p>
 */
public class TransportException extends ConnectionException {

    // Static --------------------------------------------------------------------------------------

    /**
     * @param throwable cause
     * @return the cause itself if it is a <code>TransportException</code>, else one wrapping it
     */
    public static TransportException wrap(Throwable throwable) {
        // A ConnectionException that is not a TransportException is wrapped rather than passed
        // through, so the result is always a TransportException.
        if (throwable instanceof TransportException)
            return (TransportException) throwable;

        return new TransportException(throwable);
    }

    // Instance ------------------------------------------------------------------------------------

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
