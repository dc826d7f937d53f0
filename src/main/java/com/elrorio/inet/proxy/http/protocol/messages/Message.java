package com.elrorio.inet.proxy.http.protocol.messages;

/**
 * Message exchanged with an HTTP proxy.
 */
public abstract class Message {
}
