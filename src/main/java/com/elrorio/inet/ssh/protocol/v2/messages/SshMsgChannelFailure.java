/*
 * Represents a channel-failure reply that carries only the recipient channel number. It is
 * dispatched to its nested Handler through handlerClass and accept, in the same way as the other
 * channel messages. toString joins a prefix, built once in the static initializer, with the
 * channel number and a closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

public class SshMsgChannelFailure extends Message<SshMsgChannelFailure.Handler> {

    /**
     * The channel whose request failed. Any int is stored, since the constructor does no checking.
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
                    key = 19;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so all instances share one prefix string, computed when the class is first
        // initialized.
        text = new String(chars).intern();
    }

//<editor-fold desc="Initialization">

    public SshMsgChannelFailure(int recipientChannel) {
        this.recipientChannel = recipientChannel;
    }

//</editor-fold>

//<editor-fold desc="Message">

    @Override
    public Class handlerClass() {
        // Gives the nested Handler type, which matches the first parameter of accept.
        return SshMsgChannelFailure.Handler.class;
    }

    @Override
    public void accept(SshMsgChannelFailure.Handler handler, Connection<Message> connection) {
        // Hands this message and the connection to the handler's overload for
        // SshMsgChannelFailure.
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
         * Implemented by code that must react when a channel request is reported as failed.
         */
        void handle(SshMsgChannelFailure message, Connection<Message> connection);
    }

//</editor-fold>
}
