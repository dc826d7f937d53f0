package com.elrorio.inet.sftp.protocol.messages;

/**
 * Base of the SFTP messages; also holds the library-wide switch that the control flow of many classes reads and toggles.
 */
public abstract class Message {

    public static boolean flag;

    /**
     * The class is abstract with a protected constructor, so only subclasses create instances.
     */
    protected Message() {
    }
}
