package com.elrorio.inet.scp.events;

/**
 * A file was uploaded: its name, the bytes transferred and the time it took in milliseconds.
 */
public class ScpFileUploadedEvent extends ScpEvent {

    private final String name;
    private final long size;
    private final long time;

    /**
     * Size is a byte count and time is in milliseconds, both stored unchecked. EventObject rejects
     * a null source.
     */
    public ScpFileUploadedEvent(Object source, String name, long size, long time) {
        super(source);
        this.name = name;
        this.size = size;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void accept(ScpEventListener listener) {
        listener.fileUploaded(this);
    }
}
