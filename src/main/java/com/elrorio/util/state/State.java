package com.elrorio.util.state;

/**
 * States of a {@link Lifecycle}.
 */
public enum State {
    STOPPED,
    STARTED,
    /**
     * Matches Lifecycle.dispose, the last step of a lifecycle.
     */
    DISPOSED
}
