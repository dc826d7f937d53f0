package com.elrorio.util.error;

/**
 * Receiver of an {@link EventHandler} dispatched through a {@link Context}.
 */
public interface Event {
}
