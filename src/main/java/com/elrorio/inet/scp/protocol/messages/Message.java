package com.elrorio.inet.scp.protocol.messages;

/**
 * A message of the SCP protocol, as the two sides exchange them after the command.
 */
public abstract class Message {
}
