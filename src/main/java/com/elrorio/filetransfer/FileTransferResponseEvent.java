package com.elrorio.filetransfer;

/**
 * This event is sent when a response is received.
 * 
 */
public class FileTransferResponseEvent extends FileTransferEvent {
    private final String response;

    /**
     * Creates a response received event.
     * 
     * @param fileTransfer
     *            this transfer object
     * @param response
     *            response message
     */
    public FileTransferResponseEvent(FileTransfer fileTransfer, String response) {
        super(fileTransfer);
        this.response = response;
    }

    /**
     * Returns a message of response.
     * 
     * @return response message
     */
    public String getResponse() {
        return this.response;
    }

    public void accept(FileTransferListener listener) {
        listener.responseReceived(this);
    }

    public String toString() {
        return label + response + '\'' +
                '}';
    }

    private static final String label;
    static {
        char[] str = "".toCharArray();
        for (int i = 0, c = '\0'; (c = str.length) > i; i++) {
            str[i] ^= i % 5 != 0 ? i % 5 != 2 ? i % 5 != 1 ? i % 5 != 3 ? '{' : '\036' : 'l' : 'O' : '0';
        }
        label = new String(str).intern();;
    }
}
