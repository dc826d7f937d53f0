/*
 * Reads and writes the ATTRS structure field by field. A 32-bit flag word and a type byte come
 * first, and each later field appears only when its flag is set, in one fixed order that readValue
 * and writeValue both follow. Times are 64-bit seconds, with a 32-bit nanosecond word only when
 * the subsecond flag is also set. readUint64 and writeUint64 also serve other codecs in this
 * package for offsets and lengths.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.bytes.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import static com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes.*;

/**
 * Reads and writes the ATTRS structure of version 4 of the SFTP protocol, and the 64-bit integers of its messages.
 */
public class FileAttributesCodec {

    public static int controlFlag;

    private FileAttributesCodec() {
    }

    public static FileAttributes readValue(InputStream is) throws IOException {
        // The flags are read first because every later has test depends on them.
        FileAttributes a = new FileAttributes(Uint32Codec.readValue(is), ByteCodec.readByte(is));
        if (a.has(SSH_FILEXFER_ATTR_SIZE)) {
            a.size = readUint64(is);
        }
        // Owner and group share one flag and always come as a pair, owner first.
        if (a.has(SSH_FILEXFER_ATTR_OWNERGROUP)) {
            a.owner = StringCodec.readUtf8Value(is);
            a.group = StringCodec.readUtf8Value(is);
        }
        if (a.has(SSH_FILEXFER_ATTR_PERMISSIONS)) {
            a.permissions = Uint32Codec.readValue(is);
        }
        // The subsecond flag is checked once and applies to all three times. Without it, the
        // nanosecond fields are set to 0.
        boolean subseconds = a.has(SSH_FILEXFER_ATTR_SUBSECOND_TIMES);
        if (a.has(SSH_FILEXFER_ATTR_ACCESSTIME)) {
            a.accessTime = readUint64(is);
            a.accessTimeNanos = subseconds ? Uint32Codec.readValue(is) : 0;
        }
        if (a.has(SSH_FILEXFER_ATTR_CREATETIME)) {
            a.createTime = readUint64(is);
            a.createTimeNanos = subseconds ? Uint32Codec.readValue(is) : 0;
        }
        if (a.has(SSH_FILEXFER_ATTR_MODIFYTIME)) {
            a.modifyTime = readUint64(is);
            a.modifyTimeNanos = subseconds ? Uint32Codec.readValue(is) : 0;
        }
        if (a.has(SSH_FILEXFER_ATTR_ACL)) {
            a.acl = StringCodec.readUtf8Value(is);
        }
        if (a.has(SSH_FILEXFER_ATTR_EXTENDED)) {
            for (int count = Uint32Codec.readValue(is); count > 0; count--) {
                // Java evaluates arguments left to right, so each name is read before its value. A
                // repeated name keeps the last value put.
                a.extended.put(StringCodec.readUtf8Value(is), StringCodec.readUtf8Value(is));
            }
        }
        return a;
    }

    public static void writeValue(FileAttributes a, OutputStream os) throws IOException {
        // The write order mirrors readValue exactly. Changing one without the other breaks the
        // round trip.
        Uint32Codec.writeValue(a.flags, os);
        ByteCodec.writeByte(a.type, os);
        if (a.has(SSH_FILEXFER_ATTR_SIZE)) {
            writeUint64(a.size, os);
        }
        if (a.has(SSH_FILEXFER_ATTR_OWNERGROUP)) {
            StringCodec.writeUtf8Value(a.owner, os);
            StringCodec.writeUtf8Value(a.group, os);
        }
        if (a.has(SSH_FILEXFER_ATTR_PERMISSIONS)) {
            Uint32Codec.writeValue(a.permissions, os);
        }
        boolean subseconds = a.has(SSH_FILEXFER_ATTR_SUBSECOND_TIMES);
        // The access, create and modify order here must match the three blocks in readValue.
        writeTime(a.has(SSH_FILEXFER_ATTR_ACCESSTIME), subseconds, a.accessTime, a.accessTimeNanos, os);
        writeTime(a.has(SSH_FILEXFER_ATTR_CREATETIME), subseconds, a.createTime, a.createTimeNanos, os);
        writeTime(a.has(SSH_FILEXFER_ATTR_MODIFYTIME), subseconds, a.modifyTime, a.modifyTimeNanos, os);
        if (a.has(SSH_FILEXFER_ATTR_ACL)) {
            StringCodec.writeUtf8Value(a.acl, os);
        }
        if (a.has(SSH_FILEXFER_ATTR_EXTENDED)) {
            // The pair count is the map's size, followed by that many name and value strings in
            // the map's iteration order.
            Uint32Codec.writeValue(a.extended.size(), os);
            for (Map.Entry<String, String> entry : a.extended.entrySet()) {
                StringCodec.writeUtf8Value(entry.getKey(), os);
                StringCodec.writeUtf8Value(entry.getValue(), os);
            }
        }
    }

    private static void writeTime(boolean present, boolean subseconds, long seconds, int nanos, OutputStream os)
            throws IOException {
        // Nothing is written for an absent time. The nanosecond word is written only with
        // subseconds on, so nanos set without that flag are dropped.
        if (present) {
            writeUint64(seconds, os);
            if (subseconds) {
                Uint32Codec.writeValue(nanos, os);
            }
        }
    }

    static long readUint64(InputStream is) throws IOException {
        // Reads exactly eight bytes into a signed long through BigEndianCodec.
        return BigEndianCodec.INSTANCE.readLong(IoHelper.readFully(new byte[8], is), 0);
    }

    static void writeUint64(long value, OutputStream os) throws IOException {
        // Writes the long as eight bytes through BigEndianCodec, the inverse of readUint64.
        os.write(BigEndianCodec.INSTANCE.writeLong(value, new byte[8], 0));
    }
}
