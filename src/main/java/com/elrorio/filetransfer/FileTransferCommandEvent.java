/*
 * Event carrying a command string a transfer sent; accept routes it to the listener's commandSent
 * method, with the string fixed at construction.
 */
package com.elrorio.filetransfer;

public class FileTransferCommandEvent extends FileTransferEvent {
    private final String command;

    public FileTransferCommandEvent(FileTransfer fileTransfer, String command) {
        super(fileTransfer);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.commandSent(this);
    }
}
