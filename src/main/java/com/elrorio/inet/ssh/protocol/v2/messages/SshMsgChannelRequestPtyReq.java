/*
 * Holds a request to allocate a pseudo-terminal on a channel, carrying the terminal type, its size
 * in characters and in pixels, and a list of terminal modes. accept dispatches it to the Handler
 * nested here, and the channel number and reply flag come from SshMsgChannelRequest.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.List;

/**
 * Channel request (RFC 4254 section 6): "pty-req".
 */
public class SshMsgChannelRequestPtyReq extends SshMsgChannelRequest<SshMsgChannelRequestPtyReq.Handler> {

    /**
     * The terminal type, as a TERM environment value would name it.
     */
    public final String terminalEnvironmentVariable;
    /**
     * Together with terminalRowsHeight, this gives the size in characters; in the protocol, a
     * nonzero character size takes precedence over the pixel size.
     */
    public final int terminalCharactersWidth;
    public final int terminalRowsHeight;
    /**
     * Together with terminalPixelsHeight, this gives the size in pixels, which the protocol allows
     * to be zero when it is unknown.
     */
    public final int terminalPixelsWidth;
    public final int terminalPixelsHeight;
    /**
     * The list passed in is stored without copying, so later changes made by the caller show
     * through.
     */
    public final List<TerminalMode> terminalModes;

    public SshMsgChannelRequestPtyReq(int recipientChannel, boolean wantReply, String terminalEnvironmentVariable, int terminalCharactersWidth, int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight, List<TerminalMode> terminalModes) {
        super(recipientChannel, wantReply);
        this.terminalEnvironmentVariable = terminalEnvironmentVariable;
        this.terminalCharactersWidth = terminalCharactersWidth;
        this.terminalRowsHeight = terminalRowsHeight;
        this.terminalPixelsWidth = terminalPixelsWidth;
        this.terminalPixelsHeight = terminalPixelsHeight;
        // All fields are assigned directly, with no range checks on the sizes.
        this.terminalModes = terminalModes;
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
        // The modes are printed using the list's own toString, element by element.
        return "SshMsgChannelRequestPtyReq{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", terminalEnvironmentVariable=" + '\'' + terminalEnvironmentVariable + '\'' +
                ", terminalCharactersWidth=" + terminalCharactersWidth +
                ", terminalRowsHeight=" + terminalRowsHeight +
                ", terminalPixelsWidth=" + terminalPixelsWidth +
                ", terminalPixelsHeight=" + terminalPixelsHeight +
                ", terminalModes=" + terminalModes +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestPtyReq message, Connection<Message> connection);
    }
}
