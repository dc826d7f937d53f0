/*
 * Lists the SCP message types with their type bytes and codecs, and init registers them all on a
 * MessageCodec.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;

/**
 * The SCP messages with their type bytes and codecs.
 */
public class Messages {

    /**
     * Status replies use bytes 0, 1 and 2; control lines use their ASCII letter, so 'C' is 67.
     * These codec instances are shared by every MessageCodec given ENTRIES.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(0, new OkMessageCodec(), OkMessage.class),
            new MessageCodec.Entry(1, new WarningMessageCodec(), WarningMessage.class),
            new MessageCodec.Entry(2, new FatalErrorMessageCodec(), FatalErrorMessage.class),
            new MessageCodec.Entry('C', new FileMessageCodec(), FileMessage.class),
            new MessageCodec.Entry('D', new DirectoryMessageCodec(), DirectoryMessage.class),
            new MessageCodec.Entry('E', new EndDirectoryMessageCodec(), EndDirectoryMessage.class),
            new MessageCodec.Entry('T', new TimeMessageCodec(), TimeMessage.class)
    };

    /**
     * Returns the same codec, as set does.
     */
    public static MessageCodec init(MessageCodec messageCodec) {
        return messageCodec.set(ENTRIES);
    }

    /**
     * Static members only; the class is not instantiable.
     */
    private Messages() {
    }
}
