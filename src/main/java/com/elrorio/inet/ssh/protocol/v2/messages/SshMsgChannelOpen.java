/*
 * Abstract base for channel-open messages. It holds the sender channel, initial window size and
 * maximum packet size that every subclass shares. Subclasses supply the handler type H and the
 * dispatch methods, while this class only checks and stores the three common fields. Its static
 * initializer builds two strings that the constructor passes to those checks as labels.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Checks;

public abstract class SshMsgChannelOpen<H extends Message.HandlerBase> extends Message<H> {

    public final int senderChannel;
    /**
     * Held as a long so that values above Integer.MAX_VALUE, such as 4294967295, fit. The
     * constructor checks it against a lower bound of 0.
     */
    public final long initialWindowSize;
    /**
     * An int, compared against 0L after widening to long by checkGreater.
     */
    public final int maxPacketSize;
    private static final String[] s;

    static {
        String[] encoded = {"", ""};
        s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // each character is XOR-ed with a key chosen by its position
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 114;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
    }

//<editor-fold desc="Initialization">

    protected SshMsgChannelOpen(int senderChannel, long initialWindowSize, int maxPacketSize) {
        // The sender channel is stored without any check, unlike the two sizes that follow.
        this.senderChannel = senderChannel;
        // The window size goes to checkAtLeast with bound 0 and label s[1], and the packet size
        // goes to checkGreater with bound 0 and label s[0]. Each field is assigned only after its
        // own check.
        Checks.checkAtLeast(initialWindowSize, 0L, s[1]);
        this.initialWindowSize = initialWindowSize;
        Checks.checkGreater(maxPacketSize, 0L, s[0]);
        this.maxPacketSize = maxPacketSize;
    }

//</editor-fold>
}
