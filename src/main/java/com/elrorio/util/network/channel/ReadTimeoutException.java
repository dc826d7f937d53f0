package com.elrorio.util.network.channel;

/**
 * <p>Thrown when nothing could be read within the read time limit.</p>
 */
public class ReadTimeoutException extends ChannelException {

    // Instance ------------------------------------------------------------------------------------

    public ReadTimeoutException(Throwable cause) {
        // The cause is the underlying timeout, for example a SocketTimeoutException.
        super(cause);
    }
}
