/*
 * Reports how many bytes of one file have moved against its size, and in which direction, and
 * dispatches itself to transferProgress.
 */
package com.elrorio.inet.scp.events;

/**
 * Bytes of a file transferred so far, of its size, in an upload or a download.
 */
public class ScpTransferProgressEvent extends ScpEvent {

    /**
     * Values of direction; the constructor takes any int without checking it.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;

    private final String name;
    /**
     * Divided by size, this gives the share done; for example, 512 of 2048 is a quarter.
     */
    private final long transferred;
    private final long size;
    private final int direction;

    public ScpTransferProgressEvent(Object source, String name, long transferred, long size, int direction) {
        super(source);
        this.name = name;
        this.transferred = transferred;
        this.size = size;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getSize() {
        return size;
    }

    public int getDirection() {
        return direction;
    }

    @Override
    public void accept(ScpEventListener listener) {
        listener.transferProgress(this);
    }
}
