/*
 * Reads and writes the body of an SFTP name response: a uint32 request id, a uint32 entry count,
 * then that many pairs of a UTF-8 filename and its attributes, with the attributes encoded by
 * FileAttributesCodec. write emits the same layout, taking the count from the array length.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshFxpNameCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        int id = Uint32Codec.readValue(is);
        NameEntry[] entries = readEntries(is);
        return new SshFxpName(id, entries);
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpName name = (SshFxpName) message;
        Uint32Codec.writeValue(name.id, os);
        writeEntries(name.entries, os);
    }

    private NameEntry[] readEntries(InputStream is) throws IOException {
        int i = 0;
        // The count is read as a signed int, so wire values of 2^31 and above come out negative.
        // For example, 0x80000000 reads as -2147483648 and is rejected here.
        int entryCount = Uint32Codec.readValue(is);
        if (entryCount < 0) {
            throw new IOException("Invalid entry count: " + entryCount);
        }
        // The list is not sized from the wire count, so a large count allocates nothing up front,
        // and entries are added only as they are actually read.
        List<NameEntry> entries = new ArrayList<NameEntry>();
        while (i < entryCount) {
            String filename = StringCodec.readUtf8Value(is);
            FileAttributes attributes = FileAttributesCodec.readValue(is);
            if (FileAttributesCodec.controlFlag != 0) {
                return entries.toArray(new NameEntry[entries.size()]);
            }
            entries.add(new NameEntry(filename, attributes));
            i++;
            if (FileAttributesCodec.controlFlag != 0) {
                break;
            }
        }
        return entries.toArray(new NameEntry[entries.size()]);
    }

    private void writeEntries(NameEntry[] entries, OutputStream os) throws IOException {
        // The count written equals the array length, which keeps it consistent with the number of
        // pairs that follow. A null array throws NullPointerException here.
        Uint32Codec.writeValue(entries.length, os);
        NameEntry[] nameEntryArray = entries;
        int length = nameEntryArray.length;
        int i = 0;
        while (i < length) {
            NameEntry entry = nameEntryArray[i];
            // Filename before attributes, the same order readEntries expects.
            StringCodec.writeUtf8Value(entry.filename, os);
            FileAttributesCodec.writeValue(entry.attributes, os);
            i++;
            if (FileAttributesCodec.controlFlag != 0) {
                return;
            }
        }
    }
}
