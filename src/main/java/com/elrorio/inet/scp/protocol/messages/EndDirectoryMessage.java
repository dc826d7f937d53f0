package com.elrorio.inet.scp.protocol.messages;

/**
 * Leaves the directory that the last {@link DirectoryMessage} entered.
 */
public class EndDirectoryMessage extends Message {
}
