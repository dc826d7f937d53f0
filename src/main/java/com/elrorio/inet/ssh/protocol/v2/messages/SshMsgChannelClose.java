/*
 * Represents a channel-close message that carries only the recipient channel number, and plugs
 * into the Message handler scheme. handlerClass names the nested Handler interface, and accept
 * passes this message and its connection to that handler's handle method. A receiver implements
 * Handler to be called for this message type. toString renders the channel number between a fixed
 * prefix and a closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

public class SshMsgChannelClose extends Message<SshMsgChannelClose.Handler> {

    /**
     * Stored exactly as given, with no range check, so any int, including a negative one, is
     * accepted.
     */
    public final int recipientChannel;
    private static final String text;

    static {
        // each character is XOR-ed with a key chosen by its position
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        text = new String(chars).intern();
    }

//<editor-fold desc="Initialization">

    public SshMsgChannelClose(int recipientChannel) {
        this.recipientChannel = recipientChannel;
    }

//</editor-fold>

//<editor-fold desc="Message">

    @Override
    public Class handlerClass() {
        // Must name the nested Handler so that it matches the parameter type accept expects.
        return SshMsgChannelClose.Handler.class;
    }

    @Override
    public void accept(SshMsgChannelClose.Handler handler, Connection<Message> connection) {
        // The handler's handle overload for this exact class runs, with no cast needed at the call
        // site.
        handler.handle(this, connection);
    }

//</editor-fold>

//<editor-fold desc="Object">

    @Override
    public String toString() {
        return text +
                recipientChannel +
                '}';
    }

//</editor-fold>

//<editor-fold desc="Handler">

    public interface Handler extends Message.HandlerBase {

        /**
         * Receives this message together with the connection that was passed to accept.
         */
        void handle(SshMsgChannelClose message, Connection<Message> connection);
    }

//</editor-fold>
}
