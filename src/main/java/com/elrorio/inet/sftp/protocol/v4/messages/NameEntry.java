package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * A file name with its attributes, as an SSH_FXP_NAME reply lists it.
 */
public class NameEntry {

    public final String filename;
    public final FileAttributes attributes;

    /**
     * Neither argument is checked; null is stored as given.
     */
    public NameEntry(String filename, FileAttributes attributes) {
        this.filename = filename;
        this.attributes = attributes;
    }
}
