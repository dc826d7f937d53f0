package com.elrorio.inet.scp.protocol.messages;

/**
 * Acknowledges the last message or the end of a file's bytes.
 */
public class OkMessage extends Message {
}
