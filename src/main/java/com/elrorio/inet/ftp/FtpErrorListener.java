package com.elrorio.inet.ftp;

/**
 * An {@link FtpListener} that is also told of the files a directory transfer failed on.
 */
public interface FtpErrorListener extends FtpListener {

    /**
     * Receives the failure events that a plain FtpListener has no method for.
     */
    void error(FtpErrorEvent event);
}
