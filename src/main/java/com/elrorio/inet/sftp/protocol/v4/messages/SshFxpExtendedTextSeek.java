package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * text-seek request: moves a handle to a line of a text file.
 */
public class SshFxpExtendedTextSeek extends SshFxpExtended {

    public final byte[] handle;
    public final long lineNumber;

    /**
     * The handle array is stored as given. lineNumber is a long, not an int.
     */
    public SshFxpExtendedTextSeek(int id, byte[] handle, long lineNumber) {
        super(id);
        this.handle = handle;
        this.lineNumber = lineNumber;
    }
}
