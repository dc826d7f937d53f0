package com.elrorio.inet.scp.protocol.messages;

/**
 * The modification and access times of the file or directory that the next message announces, in milliseconds.
 */
public class TimeMessage extends Message {

    public final long modificationDate;
    public final long accessDate;

    /**
     * Both values are in milliseconds. The SCP time codec converts them to and from seconds and
     * microseconds.
     */
    public TimeMessage(long modificationDate, long accessDate) {
        this.modificationDate = modificationDate;
        this.accessDate = accessDate;
    }
}
