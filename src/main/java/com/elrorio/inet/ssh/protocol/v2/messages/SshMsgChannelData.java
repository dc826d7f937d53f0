/*
 * Represents channel data as a slice of a byte array, given by data, offset and length, addressed
 * to a recipient channel. A second constructor covers a whole array. It dispatches to its nested
 * Handler through handlerClass and accept, like the other message types. toString prints the
 * channel, the full array length, the offset and the length between four label strings built once
 * in the static initializer.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.network.connection.Connection;

public class SshMsgChannelData extends Message<SshMsgChannelData.Handler> {

    public final int recipientChannel;
    /**
     * Shared with the caller rather than copied. Only the bytes from offset for length belong to
     * the message, and data.length may be larger.
     */
    public final byte[] data;
    public final int offset;
    public final int length;
    /**
     * Label strings read by index: toString uses them in the order s[3], s[2], s[0], s[1], so
     * reordering the array changes the printed text.
     */
    private static final String[] s;

    static {
        String[] encoded = {"", "", "", ""};
        s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // each character is XOR-ed with a key chosen by its position
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
    }

//<editor-fold desc="Initialization">

    public SshMsgChannelData(int recipientChannel, byte[] data, int offset, int length) {
        this.recipientChannel = recipientChannel;
        Checks.checkNotNull(data);
        this.data = data;
        // Offset and length are stored without being compared to data.length. For example, offset
        // 8 and length 16 on a 10-byte array are accepted here.
        this.offset = offset;
        this.length = length;
    }

    public SshMsgChannelData(int recipientChannel, byte[] s) {
        // Covers the whole array: a 5-byte array gives offset 0 and length 5. The parameter s
        // shadows the static label array in this constructor, and s.length is evaluated before
        // delegation, so a null array throws NullPointerException here.
        this(recipientChannel, s, 0, s.length);
    }

//</editor-fold>

//<editor-fold desc="Message">

    @Override
    public Class handlerClass() {
        return SshMsgChannelData.Handler.class;
    }

    @Override
    public void accept(SshMsgChannelData.Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

//</editor-fold>

//<editor-fold desc="Object">

    @Override
    public String toString() {
        // Prints data.length, not the slice size, so a 4-byte slice of a 1024-byte buffer shows
        // 1024 next to a length of 4.
        return s[3] +
                recipientChannel +
                s[2] +
                data.length +
                s[0] +
                offset +
                s[1] +
                length +
                '}';
    }

//</editor-fold>

//<editor-fold desc="Handler">

    public interface Handler extends HandlerBase {

        /**
         * Called with the message and connection that accept was given. The handler must itself
         * respect offset and length when reading data.
         */
        void handle(SshMsgChannelData message, Connection<Message> connection);
    }

//</editor-fold>
}
