package com.elrorio.util.service;

/**
 * Failure of a service or of one of its operations.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * No message and no cause; getMessage() returns null.
     */
    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
