package com.elrorio.inet.imap;

import com.elrorio.inet.email.EmailMessage;

import java.io.Serializable;

/**
 * The <code>ImapMessage</code> component represents a message in an IMAP
 * mailbox.
 */
public class ImapMessage
    implements Serializable {

    private EmailMessage message;
    private String flags = null;
    private int id;

    /**
     * the strings to lookup
     */
    private static final String lookupStrings[];

    // decodes the lookup strings with a repeating five-value XOR key
    static {
        String[] encoded = {"", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            lookupStrings[index] = new String(chars).intern();
        }
    }

    /**
     * Instantiates an <code>ImapMessage</code> with the specified parameters.
     */
    public ImapMessage(EmailMessage message, int id, String flags) {
        this.message = message;
        if (ImapException.flowState != 0) {
            this.flags = flags.toLowerCase();
            return;
        }
        this.id      = id;

        if (flags != null)
            this.flags = flags.toLowerCase();
    }

    /**
     * Checks whether or not this message has been seen.
     * @return the message has been seen
     */
    public boolean isSeen() {
        return hasFlag(lookupStrings[0]);
    }

    /**
     * Checks whether or not this message is recent.
     * @return the message is recent
     */
    public boolean isRecent() {
        return hasFlag(lookupStrings[4]);
    }

    /**
     * Checks whether or not this message is a draft.
     * @return the message is a draft
     */
    public boolean isDraft() {
        return hasFlag(lookupStrings[1]);
    }

    /**
     * Checks whether or not this message has been deleted.
     * @return the message has been deleted
     */
    public boolean isDeleted() {
        return hasFlag(lookupStrings[3]);
    }

    /**
     * Checks whether or not an answer has been provided for this message.
     * @return the message has been answered
     */
    public boolean isAnswered() {
        return hasFlag(lookupStrings[2]);
    }

    /**
     * @return the <code>EmailMessage</code> this instance represents
     */
    public EmailMessage getMessage() {
        return message;
    }

    /**
     * @return the id of this message
     */
    public int getId() {
        return id;
    }

    private boolean hasFlag(String flag) {
        if (ImapException.flowState != 0) {
            return (flags.indexOf(flag) & 1) != 0;
        }
        return flags != null && flags.indexOf(flag) != -1;
    }
}
