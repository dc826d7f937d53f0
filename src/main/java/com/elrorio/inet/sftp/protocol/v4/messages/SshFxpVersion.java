package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

import java.util.Map;

/**
 * SSH_FXP_VERSION: the version the server chose and its extensions.
 */
public class SshFxpVersion extends Message {

    public final int version;
    public final Map<String, String> extensionData;

    /**
     * The map is stored as given, not copied.
     */
    public SshFxpVersion(int version, Map<String, String> extensionData) {
        this.version = version;
        this.extensionData = extensionData;
    }
}
