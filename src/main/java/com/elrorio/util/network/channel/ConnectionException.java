package com.elrorio.util.network.channel;

import java.io.IOException;

/**
 * <p>Thrown when a connection cannot be opened or used.</p>
 */
public class ConnectionException extends IOException {

    // Static --------------------------------------------------------------------------------------

    /**
     * @param throwable cause
     * @return the cause itself if it is a <code>ConnectionException</code>, else one wrapping it
     */
    public static ConnectionException wrap(Throwable throwable) {
        // The same instance is returned, so a cause is never wrapped twice and subclasses such as
        // ReadTimeoutException keep their type.
        if (throwable instanceof ConnectionException)
            return (ConnectionException) throwable;

        // A null throwable also lands here and gives an exception with no cause.
        return new ConnectionException(throwable);
    }

    // Instance ------------------------------------------------------------------------------------

    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
