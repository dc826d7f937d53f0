/*
 * Builds the static registration tables for SFTP version 4 and installs them into codecs supplied
 * by the caller. ENTRIES maps each wire type number to the codec for that message and to its
 * message class. Two of those codecs (types 200 and 201) are built from the extended-request and
 * extended-reply tables, so the static initializer has to fill the string table, then
 * EXTENDED_ENTRIES and EXTENDED_REPLY_ENTRIES, and only then ENTRIES. The two init overloads pass
 * the shared static arrays to the codec's set method and return what set returns.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpAttrs;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpClose;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpData;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedTextSeek;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFsetStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFstat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpHandle;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpInit;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpLstat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpMkdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpen;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpendir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRead;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReadLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReaddir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRealPath;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRemove;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRename;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRmdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSetStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStatus;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSymLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpWrite;

public class Messages4 {

    /**
     * Extended request entries, keyed by request name, with the names taken from decodedStrings.
     * The type 200 codec in ENTRIES is built from this array.
     */
    public static final SshFxpExtendedCodec.Entry[] EXTENDED_ENTRIES;
    /**
     * Extended reply entries, keyed only by message class. The same array feeds both the type 201
     * codec in ENTRIES and init(SshFxpExtendedReplyCodec).
     */
    public static final SshFxpExtendedReplyCodec.Entry[] EXTENDED_REPLY_ENTRIES;
    /**
     * Top-level type-number table. It is assigned last because its 200 and 201 entries wrap codecs
     * built from the two arrays above.
     */
    public static final MessageCodec.Entry[] ENTRIES;
    /**
     * Two-slot name table. It must be assigned before EXTENDED_ENTRIES is built, because that line
     * reads slots 1 and 0.
     */
    private static final String[] decodedStrings;

    static {
        // XOR-decodes the string table before the entries are built
        String[] strings = new String[2];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Makes one pass per table slot. The first pass (state -1) stores into slot 0 and moves to
        // slot 1. The second pass (state 0) stores slot 1, publishes the array to decodedStrings
        // and leaves the loop through the break below.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int key;
                char c = chars[pos];
                // The key depends on pos % 5, so characters at positions 0, 5, 10, ... share one
                // key. Because XOR is its own inverse, applying the same key twice restores a
                // character.
                switch (pos % 5) {
                    case 0:
                        key = 67;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[pos] = (char) (c ^ key);
            }
            String decoded = new String(chars).intern();
            switch (state) {
                case 0:
                    target[index] = decoded;
                    decodedStrings = strings;
                    break;
                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        // Slot 1 of the name table is paired with the check-file-name codec and slot 0 with the
        // text-seek codec. If these were swapped, each name would be read with the other request's
        // payload codec.
        EXTENDED_ENTRIES = new SshFxpExtendedCodec.Entry[]{new SshFxpExtendedCodec.Entry(decodedStrings[1], new SshFxpExtendedCheckFileNameCodec(), SshFxpExtendedCheckFileName.class), new SshFxpExtendedCodec.Entry(decodedStrings[0], new SshFxpExtendedTextSeekCodec(), SshFxpExtendedTextSeek.class)};
        // There is no name here, because reply entries are looked up by class alone.
        EXTENDED_REPLY_ENTRIES = new SshFxpExtendedReplyCodec.Entry[]{new SshFxpExtendedReplyCodec.Entry(new SshFxpExtendedReplyCheckFileNameCodec(), SshFxpExtendedReplyCheckFileName.class)};
        // Types 1 to 20 are requests and 101 to 105 are responses. The 200 entry is given both
        // extended request classes and the 201 entry the check-file-name reply class, so these
        // codecs appear under every class they handle.
        ENTRIES = new MessageCodec.Entry[]{new MessageCodec.Entry(1, new SshFxpInitCodec(), SshFxpInit.class), new MessageCodec.Entry(2, new SshFxpVersionCodec(), SshFxpVersion.class), new MessageCodec.Entry(3, new SshFxpOpenCodec(), SshFxpOpen.class), new MessageCodec.Entry(4, new SshFxpCloseCodec(), SshFxpClose.class), new MessageCodec.Entry(5, new SshFxpReadCodec(), SshFxpRead.class), new MessageCodec.Entry(6, new SshFxpWriteCodec(), SshFxpWrite.class), new MessageCodec.Entry(7, new SshFxpLstatCodec(), SshFxpLstat.class), new MessageCodec.Entry(8, new SshFxpFstatCodec(), SshFxpFstat.class), new MessageCodec.Entry(9, new SshFxpSetStatCodec(), SshFxpSetStat.class), new MessageCodec.Entry(10, new SshFxpFsetStatCodec(), SshFxpFsetStat.class), new MessageCodec.Entry(11, new SshFxpOpendirCodec(), SshFxpOpendir.class), new MessageCodec.Entry(12, new SshFxpReaddirCodec(), SshFxpReaddir.class), new MessageCodec.Entry(13, new SshFxpRemoveCodec(), SshFxpRemove.class), new MessageCodec.Entry(14, new SshFxpMkdirCodec(), SshFxpMkdir.class), new MessageCodec.Entry(15, new SshFxpRmdirCodec(), SshFxpRmdir.class), new MessageCodec.Entry(16, new SshFxpRealPathCodec(), SshFxpRealPath.class), new MessageCodec.Entry(17, new SshFxpStatCodec(), SshFxpStat.class), new MessageCodec.Entry(18, new SshFxpRenameCodec(), SshFxpRename.class), new MessageCodec.Entry(19, new SshFxpReadLinkCodec(), SshFxpReadLink.class), new MessageCodec.Entry(20, new SshFxpSymLinkCodec(), SshFxpSymLink.class), new MessageCodec.Entry(101, new SshFxpStatusCodec(), SshFxpStatus.class), new MessageCodec.Entry(102, new SshFxpHandleCodec(), SshFxpHandle.class), new MessageCodec.Entry(103, new SshFxpDataCodec(), SshFxpData.class), new MessageCodec.Entry(104, new SshFxpNameCodec(), SshFxpName.class), new MessageCodec.Entry(105, new SshFxpAttrsCodec(), SshFxpAttrs.class), new MessageCodec.Entry(200, new SshFxpExtendedCodec(EXTENDED_ENTRIES), SshFxpExtendedCheckFileName.class, SshFxpExtendedTextSeek.class), new MessageCodec.Entry(201, new SshFxpExtendedReplyCodec(EXTENDED_REPLY_ENTRIES), SshFxpExtendedReplyCheckFileName.class)};
    }

    /**
     * Registers the full version 4 table on the given codec and returns whatever its set call
     * returns.
     */
    public static MessageCodec init(MessageCodec messageCodec) {
        return messageCodec.set(ENTRIES);
    }

    /**
     * Gives a separately created reply codec the same class table, so that its convert method can
     * resolve SshFxpExtendedReplyCheckFileName.
     */
    public static SshFxpExtendedReplyCodec init(SshFxpExtendedReplyCodec sshFxpExtendedReplyCodec) {
        return sshFxpExtendedReplyCodec.set(EXTENDED_REPLY_ENTRIES);
    }

    /**
     * No instances; the class exists only for its static tables and init methods.
     */
    private Messages4() {
    }
}
