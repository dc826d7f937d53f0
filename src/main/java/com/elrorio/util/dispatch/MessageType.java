package com.elrorio.util.dispatch;

/**
 * Key half of a dispatch lookup; handlers registered for a type and {@link Request} class are of this type too.
 */
public interface MessageType {
}
