package com.elrorio.inet.telnet;

/**
 * Thrown when a Telnet connection or one of its tasks fails.
 */
public class TelnetException extends Exception {

    public TelnetException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, readable with getCause.
     */
    public TelnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
