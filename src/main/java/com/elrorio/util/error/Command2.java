package com.elrorio.util.error;

/**
 * Receiver of a {@link CommandHandler} executed through a {@link Context}.
 */
public interface Command2 {
}
