package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;

/**
 * Announces a file: its mode, length and name; the file's bytes follow.
 */
public class FileMessage extends Message {

    public final String fileName;
    public final long fileLength;
    public final String fileMode;

    /**
     * The name and mode must not be null. The file length is stored as given, with no range check.
     */
    public FileMessage(String fileName, long fileLength, String fileMode) {
        Checks.checkNotNull(fileName);
        this.fileName = fileName;
        this.fileLength = fileLength;
        Checks.checkNotNull(fileMode);
        this.fileMode = fileMode;
    }
}
