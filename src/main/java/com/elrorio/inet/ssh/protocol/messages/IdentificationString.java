/*
 * Holds the four parts of an SSH identification string (banner, protocol version, software
 * version, comments) and checks the banner and version parts when it is built. The two factories
 * take the protocol version from a static string table that decode fills once when the class
 * loads; the client factory gives no banner. Dispatch runs through accept to the nested Handler.
 * Construction and toString also read and write static flags shared with Message and with the sftp
 * Message class.
 */
package com.elrorio.inet.ssh.protocol.messages;

import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.Checks;

/**
 * SSH transport layer identification string.
 */
public class IdentificationString extends Message<IdentificationString.Handler> {
    /**
     * Built once in the static initializer; indexes 0 to 10 are each read somewhere in this class,
     * for check messages, forbidden banner parts, the version value and toString pieces.
     */
    private static final String[] strings;
    public final String banner;
    public final String protocolVersion;
    /**
     * Spaces are not permitted in the software version part of the identification string
     */
    public final String softwareVersion;
    public final String comments;
    public byte[] rawData;
    
    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its position modulo 5; for example, index 7
        // gives 7 % 5 = 2 and so key 106, and index 10 wraps back to key 7.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded results share one instance.
        return new String(chars).intern();
    }
    
    public static IdentificationString serverVersion20(String banner, String softwareVersion, String comments) {
        // The protocol version is always table entry 10, so callers choose only the banner,
        // software version and comments.
        return new IdentificationString(banner, strings[10], softwareVersion, comments);
    }
    
    public static IdentificationString clientVersion20(String softwareVersion, String comments) {
        // A client identification has no banner; the constructor lets null through without running
        // any banner check.
        return new IdentificationString((String)null, strings[10], softwareVersion, comments);
    }
    
    public IdentificationString(String banner, String protocolVersion, String softwareVersion, String comments) {
        boolean flag = Message.pending;
        // The three banner conditions are joined by && inside the null test, so a non-null banner
        // is rejected with message strings[6] if it starts with strings[8] or contains strings[7]
        // or strings[4].
        Checks.checkArgument(banner == null || !banner.startsWith(strings[8]) && !banner.contains(strings[7]) && !banner.contains(strings[4]), strings[6]);
        this.banner = banner;
        Checks.checkFalse(protocolVersion.contains(" ") || protocolVersion.contains(""), strings[9]);
        this.protocolVersion = protocolVersion;
        Checks.checkFalse(softwareVersion.contains(" "), strings[5]);
        this.softwareVersion = softwareVersion;
        // Comments are stored unchecked and may be null.
        this.comments = comments;
        // When Message.pending is set, every construction flips the static flag of the sftp
        // Message class.
        if(flag) {
            com.elrorio.inet.sftp.protocol.messages.Message.flag = !com.elrorio.inet.sftp.protocol.messages.Message.flag;
        }
    }

    @Override
    public Class handlerClass() {
        // Callers test this interface with isAssignableFrom to see whether a handler object
        // implements it.
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        // Double dispatch: the message picks the Handler overload, so the handler needs no type
        // checks.
        handler.handle(this, connection);
    }
    
    public String toString() {
        boolean flag = Message.pending;
        String prefix = strings[1];
        String bannerText = this.banner;
        // Each value is followed by a quote and the text ends with '}'; a null banner or comments
        // prints as "null", as string concatenation does.
        String text = prefix + bannerText + '\'' + strings[3] + this.protocolVersion + '\'' + strings[0] + this.softwareVersion + '\'' + strings[2] + this.comments + '\'' + '}';
        // When the sftp flag is set, toString overwrites Message.pending with the opposite of the
        // value it read at entry.
        if(com.elrorio.inet.sftp.protocol.messages.Message.flag) {
            Message.pending = !flag;
        }
        
        return text;
    }
    
    public interface Handler extends Message.HandlerBase {
        void handle(IdentificationString identification, Connection<Message> connection);
    }
}
