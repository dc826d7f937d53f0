/*
 * Event carrying the hostname a transfer disconnected from; accept routes it to the listener's
 * disconnected method, with the hostname fixed at construction.
 */
package com.elrorio.filetransfer;

public class FileTransferDisconnectedEvent extends FileTransferEvent {
    private final String hostname;

    public FileTransferDisconnectedEvent(FileTransfer fileTransfer, String hostname) {
        super(fileTransfer);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.disconnected(this);
    }
}
