package com.elrorio.inet.sftp;

import com.elrorio.util.ApiMarker;

import java.io.IOException;

/**
 * Failure of an SFTP operation.
 */
@ApiMarker
public class SftpException extends IOException {

    /**
     * Extends IOException, so it passes through methods that declare IOException.
     */
    public SftpException(String message) {
        super(message);
    }
}
