package com.elrorio.inet.proxy.socks.protocol.v4.messages;

/**
 * Message of the SOCKS 4 protocol.
 */
public abstract class Message {
}
