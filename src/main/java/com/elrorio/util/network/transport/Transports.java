package com.elrorio.util.network.transport;

import com.elrorio.util.network.connection.TransportChannel;

/**
 * <p>Helpers for transport connections.</p>
 */
public final class Transports {

    // Static --------------------------------------------------------------------------------------

    /**
     * <p>Closes the connection, if any, ignoring failures.</p>
     *
     * @param connection connection or <code>null</code>
     */
    public static void closeQuietly(TransportChannel connection) {
        // A null connection is a no-op, so callers need not check first.
        if (connection == null)
            return;

        // Only runtime exceptions are swallowed; errors still propagate.
        try {
            connection.close();
        } catch (RuntimeException ignored) {
        }
    }


    // Private -------------------------------------------------------------------------------------

    private Transports() {
    }
}
