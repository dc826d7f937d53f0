/*
 * Represents a channel end-of-data message that carries only the recipient channel number. Like
 * the other messages, it reports its nested Handler through handlerClass and dispatches to that
 * handler's handle method in accept. toString wraps the channel number in a fixed prefix, built
 * once in the static initializer, and a closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

public class SshMsgChannelEof extends Message<SshMsgChannelEof.Handler> {

    /**
     * The channel the end-of-data notice applies to. It is stored without validation, so negative
     * values are kept.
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
                    key = 73;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Computed once when the class loads and shared by all instances through interning.
        text = new String(chars).intern();
    }

//<editor-fold desc="Initialization">

    public SshMsgChannelEof(int recipientChannel) {
        this.recipientChannel = recipientChannel;
    }

//</editor-fold>

//<editor-fold desc="Message">

    @Override
    public Class handlerClass() {
        // Returns the nested interface, which is the type accept takes as its handler parameter.
        return SshMsgChannelEof.Handler.class;
    }

    @Override
    public void accept(SshMsgChannelEof.Handler handler, Connection<Message> connection) {
        // Selects the handle overload for SshMsgChannelEof, passing the connection through
        // unchanged.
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
         * Implemented by code that wants to react to end-of-data on a channel.
         */
        void handle(SshMsgChannelEof message, Connection<Message> connection);
    }

//</editor-fold>
}
