package com.elrorio.util.service;

/**
 * Service that runs {@link #actualStart()} on connect and {@link #actualStop()} on disconnect, once each.
 *
 * @param <T> type of the argument that the connect takes
 */
public abstract class AbstractService<T> implements Service<T> {

    private volatile boolean connected;

    @Override
    public synchronized void connect(T argument) throws ServiceException {
        if (connected) {
            return;
        }
        try {
            actualStart();
        } catch (Exception e) {
            // Uses toString when the cause has no message, so the message is never null.
            throw new ServiceException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        // Set only after a successful start, so a failed start can be tried again.
        connected = true;
    }

    @Override
    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        // Cleared before stopping, so the service counts as disconnected even if actualStop
        // throws.
        connected = false;
        actualStop();
    }

    @Override
    public boolean isConnected() {
        // Not synchronized; volatile makes the latest value visible.
        return connected;
    }

    protected abstract void actualStart() throws Exception;

    protected abstract void actualStop();
}
