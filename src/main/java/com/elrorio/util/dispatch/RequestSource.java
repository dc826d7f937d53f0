package com.elrorio.util.dispatch;

/**
 * Supplies the {@link Request Requests} to dispatch.
 */
public interface RequestSource {

    /**
     * Failures of the source reach the caller as DispatchException.
     */
    Request next() throws DispatchException;

    void add(Request request) throws DispatchException;
}
