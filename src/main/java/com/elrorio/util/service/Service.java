package com.elrorio.util.service;

/**
 * A service that is connected before use and disconnected after it.
 *
 * @param <T> type of the argument that the connect takes
 */
public interface Service<T> {

    /**
     * Failures are reported as ServiceException.
     */
    void connect(T argument) throws ServiceException;

    void disconnect();

    boolean isConnected();
}
