/*
 * Represents extended channel data: a recipient channel, a numeric data type code and a byte
 * slice. Four constructors funnel into the first one. The DataType forms convert through
 * dataType.code, and the forms without offset and length cover the whole array. Dispatch goes
 * through handlerClass and accept as in the other messages. toString prints the channel, type
 * code, array length, offset and length between five label strings built once in the static
 * initializer.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.network.connection.Connection;

public class SshMsgChannelExtendedData extends Message<SshMsgChannelExtendedData.Handler> {

    public final int recipientChannel;
    /**
     * Kept as a raw int, so codes without a DataType constant can still be carried. The DataType
     * constructors store only the constant's code.
     */
    public final int dataTypeCode;
    /**
     * Holds the caller's array by reference. The message covers only offset through offset plus
     * length, not necessarily the whole array.
     */
    public final byte[] data;
    public final int offset;
    public final int length;
    /**
     * toString reads these labels in the order s[4], s[2], s[0], s[3], s[1], so their positions
     * must match that sequence.
     */
    private static final String[] s;

    static {
        String[] encoded = {"", "", "", "", ""};
        s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // each character is XOR-ed with a key chosen by its position
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 124;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
    }

//<editor-fold desc="Initialization">

    public SshMsgChannelExtendedData(int recipientChannel, int dataTypeCode, byte[] data, int offset, int length) {
        this.recipientChannel = recipientChannel;
        this.dataTypeCode = dataTypeCode;
        Checks.checkNotNull(data);
        this.data = data;
        // Like the channel number and type code, offset and length are stored unchecked. Offset 0
        // with length 20 on a 12-byte array is kept as given.
        this.offset = offset;
        this.length = length;
    }

    public SshMsgChannelExtendedData(int recipientChannel, int dataTypeCode, byte[] data) {
        // data.length is evaluated before delegation, so null data throws NullPointerException
        // here instead of reaching the null check.
        this(recipientChannel, dataTypeCode, data, 0, data.length);
    }

    public SshMsgChannelExtendedData(int recipientChannel, DataType dataType, byte[] data, int offset, int length) {
        // dataType.code is read before delegating, so a null dataType throws NullPointerException
        // at this point.
        this(recipientChannel, dataType.code, data, offset, length);
    }

    public SshMsgChannelExtendedData(int recipientChannel, DataType dataType, byte[] data) {
        // Delegates through the DataType slice constructor. data.length is evaluated here first,
        // so null data fails in this constructor, and a null dataType fails in the next one.
        this(recipientChannel, dataType, data, 0, data.length);
    }

//</editor-fold>

//<editor-fold desc="Message">

    @Override
    public Class handlerClass() {
        return SshMsgChannelExtendedData.Handler.class;
    }

    @Override
    public void accept(SshMsgChannelExtendedData.Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

//</editor-fold>

//<editor-fold desc="Object">

    @Override
    public String toString() {
        // Prints data.length rather than the slice size. For example, 3 bytes at offset 2 of a
        // 64-byte array show 64, 2 and 3.
        return s[4] +
                recipientChannel +
                s[2] +
                dataTypeCode +
                s[0] +
                data.length +
                s[3] +
                offset +
                s[1] +
                length +
                '}';
    }

//</editor-fold>

//<editor-fold desc="Handler">

    public interface Handler extends Message.HandlerBase {

        /**
         * Receives the message with its type code and slice, plus the connection that accept was
         * given.
         */
        void handle(SshMsgChannelExtendedData message, Connection<Message> connection);
    }

//</editor-fold>
}
