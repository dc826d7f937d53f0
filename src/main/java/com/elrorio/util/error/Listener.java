package com.elrorio.util.error;

/**
 * Listener registered in a {@link Context} under a listener class.
 */
public interface Listener {
}
