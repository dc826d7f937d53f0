/*
 * Event carrying the hostname a transfer connected to; accept routes it to the listener's
 * connected method, with the hostname fixed at construction.
 */
package com.elrorio.filetransfer;

public class FileTransferConnectedEvent extends FileTransferEvent {
    private final String hostname;

    public FileTransferConnectedEvent(FileTransfer fileTransfer, String hostname) {
        super(fileTransfer);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.connected(this);
    }
}
