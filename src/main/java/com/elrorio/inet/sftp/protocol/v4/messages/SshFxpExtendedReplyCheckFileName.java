package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * Reply to the check-file-name request: the algorithm used and the hashes.
 */
public class SshFxpExtendedReplyCheckFileName extends SshFxpExtendedReply {

    public final String algorithm;
    public final byte[] hashes;

    /**
     * The hashes array is stored as given, not copied.
     */
    public SshFxpExtendedReplyCheckFileName(int id, String algorithm, byte[] hashes) {
        super(id);
        this.algorithm = algorithm;
        this.hashes = hashes;
    }
}
