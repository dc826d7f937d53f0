/*
 * Holds a report that the terminal on a channel changed size, in characters and in pixels, and
 * dispatches it to its own handler. The reply flag is not taken from the caller.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "window-change", which wants no reply.
 */
public class SshMsgChannelRequestWindowChange extends SshMsgChannelRequest<SshMsgChannelRequestWindowChange.Handler> {

    /**
     * Together with terminalRowsHeight, this gives the new size in characters.
     */
    public final int terminalCharactersWidth;
    public final int terminalRowsHeight;
    /**
     * Together with terminalPixelsHeight, this gives the new size in pixels, which the protocol
     * allows to be zero when it is unknown.
     */
    public final int terminalPixelsWidth;
    public final int terminalPixelsHeight;

    public SshMsgChannelRequestWindowChange(int recipientChannel, int terminalCharactersWidth, int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight) {
        // The reply flag is fixed at false, so no caller can ask for a reply to this request.
        super(recipientChannel, false);
        this.terminalCharactersWidth = terminalCharactersWidth;
        this.terminalRowsHeight = terminalRowsHeight;
        this.terminalPixelsWidth = terminalPixelsWidth;
        // All four sizes are stored as given, with no range checks.
        this.terminalPixelsHeight = terminalPixelsHeight;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgChannelRequestWindowChange{" +
                "recipientChannel=" + recipientChannel +
                ", terminalCharactersWidth=" + terminalCharactersWidth +
                ", terminalRowsHeight=" + terminalRowsHeight +
                ", terminalPixelsWidth=" + terminalPixelsWidth +
                ", terminalPixelsHeight=" + terminalPixelsHeight +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestWindowChange message, Connection<Message> connection);
    }
}
