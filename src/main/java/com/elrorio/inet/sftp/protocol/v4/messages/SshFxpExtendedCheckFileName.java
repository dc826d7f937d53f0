/*
 * Holds a check-file-name extended request. The request id lives in SshFxpExtended and is set
 * through super before the fields declared here.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * check-file-name request: hashes of a range of a file.
 */
public class SshFxpExtendedCheckFileName extends SshFxpExtended {

    public final String filename;
    public final String algorithms;
    /**
     * offset and length are 64-bit and blockSize is 32-bit; the constructor stores all three
     * unchecked.
     */
    public final long offset;
    public final long length;
    public final int blockSize;

    public SshFxpExtendedCheckFileName(int id, String filename, String algorithms, long offset, long length, int blockSize) {
        super(id);
        this.filename = filename;
        this.algorithms = algorithms;
        this.offset = offset;
        this.length = length;
        this.blockSize = blockSize;
    }
}
