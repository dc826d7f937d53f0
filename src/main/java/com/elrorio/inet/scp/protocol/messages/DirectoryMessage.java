package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;

/**
 * Enters a directory: its mode and name; its entries follow up to the {@link EndDirectoryMessage}.
 */
public class DirectoryMessage extends Message {

    public final String directoryName;
    public final String directoryMode;

    /**
     * The name and mode must not be null, and each is checked before it is stored.
     */
    public DirectoryMessage(String directoryName, String directoryMode) {
        Checks.checkNotNull(directoryName);
        this.directoryName = directoryName;
        Checks.checkNotNull(directoryMode);
        this.directoryMode = directoryMode;
    }
}
