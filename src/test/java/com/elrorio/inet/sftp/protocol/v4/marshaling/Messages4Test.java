/*
 * Checks the SFTP version 4 message codec in four ways. Every registered request and reply is
 * written, read back as the same class, and written again to identical bytes. An extended reply is
 * read in raw form, then converted to its type by a separate reply codec. A name listing laid out
 * by hand in protocol bytes decodes field by field. Finally, an extended request with an
 * unregistered name keeps its name and trailing data, while an unregistered packet type fails.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.*;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

class Messages4Test {

    /**
     * One codec set up by Messages4.init and used both by the write helper and by every test.
     */
    private final MessageCodec codec = Messages4.init(new MessageCodec());

    private byte[] write(Message message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(message, out);
        return out.toByteArray();
    }

    /**
     * Sets every attribute flag so that each optional field the codec handles is written and read:
     * subsecond times, ACL, owner and group, and an extended pair. A size of 1L << 40 needs more
     * than 32 bits.
     */
    private static FileAttributes fullAttributes() {
        FileAttributes a = new FileAttributes(SSH_FILEXFER_ATTR_SIZE | SSH_FILEXFER_ATTR_PERMISSIONS
                | SSH_FILEXFER_ATTR_ACCESSTIME | SSH_FILEXFER_ATTR_CREATETIME | SSH_FILEXFER_ATTR_MODIFYTIME
                | SSH_FILEXFER_ATTR_ACL | SSH_FILEXFER_ATTR_OWNERGROUP | SSH_FILEXFER_ATTR_SUBSECOND_TIMES
                | SSH_FILEXFER_ATTR_EXTENDED, SSH_FILEXFER_TYPE_REGULAR);
        a.size = 1L << 40;
        a.owner = "owner";
        a.group = "group";
        a.permissions = 0644;
        a.accessTime = 1;
        a.accessTimeNanos = 2;
        a.createTime = 3;
        a.createTimeNanos = 4;
        a.modifyTime = 5;
        a.modifyTimeNanos = 6;
        a.acl = "acl";
        a.extended.put("type", "data");
        return a;
    }

    @Test
    void eachRegisteredMessageIsReadBackAsWritten() throws IOException {
        byte[] handle = {1, 2, 3};
        FileAttributes attrs = fullAttributes();
        // Arguments such as 7L << 33 exercise 64-bit fields. The nested NameEntry has a non-ASCII
        // filename to check UTF-8 strings, and one message carries attributes with no flags set.
        Message[] messages = {
                new SshFxpInit(4), new SshFxpVersion(4, Collections.singletonMap("newline", "\n")),
                new SshFxpOpen(1, "f", 0x1A, attrs), new SshFxpClose(2, handle), new SshFxpRead(3, handle, 7L << 33, 4096),
                new SshFxpWrite(4, handle, 9, new byte[]{5, 6}), new SshFxpLstat(5, "l", 0xFF), new SshFxpFstat(6, handle, 1),
                new SshFxpSetStat(7, "s", attrs), new SshFxpFsetStat(8, handle, new FileAttributes(0, SSH_FILEXFER_TYPE_DIRECTORY)),
                new SshFxpOpendir(9, "d"), new SshFxpReaddir(10, handle), new SshFxpRemove(11, "r"), new SshFxpMkdir(12, "m", attrs),
                new SshFxpRmdir(13, "x"), new SshFxpRealPath(14, "."), new SshFxpStat(15, "t", 2), new SshFxpRename(16, "o", "n"),
                new SshFxpReadLink(17, "k"), new SshFxpSymLink(18, "link", "target"), new SshFxpStatus(19, 2, "No such file", "en"),
                new SshFxpHandle(20, handle), new SshFxpData(21, new byte[]{9}), new SshFxpAttrs(22, attrs),
                new SshFxpName(23, new NameEntry[]{new NameEntry("n\u00e4me", attrs)}),
                new SshFxpExtendedTextSeek(24, handle, 99)
        };
        for (Message message : messages) {
            byte[] bytes = write(message);
            // Each packet is decoded from its own stream, so a reader that consumed too few or too
            // many bytes would show up in the rewrite below.
            Message read = codec.read(new ByteArrayInputStream(bytes));
            assertSame(message.getClass(), read.getClass());
            // Comparing the bytes of a second write checks every field the codec writes, and the
            // class name labels the failing message.
            assertArrayEquals(bytes, write(read), message.getClass().getSimpleName());
        }
    }

    @Test
    void extendedReplyIsReadRawAndConvertedToItsType() throws IOException {
        // A separate codec, also set up by Messages4.init, converts raw extended replies into
        // their typed form.
        SshFxpExtendedReplyCodec replies = Messages4.init(new SshFxpExtendedReplyCodec());
        byte[] bytes = write(new SshFxpExtendedReplyCheckFileName(7, "md5", new byte[]{1, 2, 3, 4}));
        // The general codec only produces the raw form; the typed reply appears only after convert
        // with the wanted class.
        SshFxpExtendedReplyRaw raw = (SshFxpExtendedReplyRaw) codec.read(new ByteArrayInputStream(bytes));
        SshFxpExtendedReplyCheckFileName reply = replies.convert(raw, SshFxpExtendedReplyCheckFileName.class);
        assertEquals(7, reply.id);
        assertEquals("md5", reply.algorithm);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, reply.hashes);
    }

    @Test
    void nameListingDecodesFromProtocolBytes() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        // The body is built by hand: type 104 (read as a name listing), request id 42, and 2
        // entries. Each entry is a filename string, attribute flags, a type byte, and then the
        // fields chosen by the flags, in the order size, owner, group, permissions, modify time.
        d.writeByte(104);
        d.writeInt(42);
        d.writeInt(2);
        string(d, "a.txt");
        d.writeInt(SSH_FILEXFER_ATTR_SIZE | SSH_FILEXFER_ATTR_OWNERGROUP | SSH_FILEXFER_ATTR_PERMISSIONS | SSH_FILEXFER_ATTR_MODIFYTIME);
        d.writeByte(SSH_FILEXFER_TYPE_REGULAR);
        d.writeLong(1234);
        string(d, "alice");
        string(d, "staff");
        d.writeInt(0640);
        d.writeLong(1700000000L);
        string(d, "sub");
        // The second entry has flags 0, so only its type byte follows the flags.
        d.writeInt(0);
        d.writeByte(SSH_FILEXFER_TYPE_DIRECTORY);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The packet starts with a 4-byte length of the body, which the codec reads before the
        // type byte.
        new DataOutputStream(packet).writeInt(body.size());
        body.writeTo(packet);

        SshFxpName name = (SshFxpName) codec.read(new ByteArrayInputStream(packet.toByteArray()));
        assertEquals(42, name.id);
        assertEquals(2, name.entries.length);
        FileAttributes a = name.entries[0].attributes;
        assertEquals("a.txt", name.entries[0].filename);
        assertEquals(1234, a.size);
        assertEquals("alice", a.owner);
        assertEquals("staff", a.group);
        assertEquals(0640, a.permissions);
        assertEquals(1700000000L, a.modifyTime);
        assertEquals("sub", name.entries[1].filename);
        assertEquals(SSH_FILEXFER_TYPE_DIRECTORY, name.entries[1].attributes.type);
    }

    /**
     * Writes an SFTP string: a 4-byte big-endian byte count followed by the UTF-8 bytes, as the
     * codec expects in the hand-built bodies.
     */
    private static void string(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
    }

    @Test
    void unknownExtendedRequestIsKeptWithItsData() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        // Length 14 = type byte 1 + id 4 + string length 4 + "x@y" 3 + 2 data bytes; whatever
        // follows the request name is kept as data.
        d.writeInt(1 + 4 + 4 + 3 + 2);
        // Type 200 is read as an extended request; "x@y" has no registered reader, so the result
        // is the unknown form.
        d.writeByte(200);
        d.writeInt(3);
        string(d, "x@y");
        d.write(new byte[]{8, 9});
        SshFxpExtendedUnknown unknown = (SshFxpExtendedUnknown) codec.read(new ByteArrayInputStream(body.toByteArray()));
        assertEquals("x@y", unknown.type);
        assertArrayEquals(new byte[]{8, 9}, unknown.data);
        // A one-byte packet whose type is 99 has no registered reader, so read throws.
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream(new byte[]{0, 0, 0, 1, 99})));
    }
}
