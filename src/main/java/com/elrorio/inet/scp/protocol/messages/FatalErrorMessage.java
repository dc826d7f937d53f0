package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;

/**
 * An error after which the other side ends the transfer.
 */
public class FatalErrorMessage extends Message {

    public final String message;

    /**
     * The text must not be null, and it is checked before it is stored.
     */
    public FatalErrorMessage(String message) {
        Checks.checkNotNull(message);
        this.message = message;
    }
}
