package com.elrorio.inet.sftp.protocol.messages;

/**
 * Holds the library-wide switch that the control flow of many classes reads and toggles.
 */
public final class Message {

    public static boolean flag;

    private Message() {
    }
}
