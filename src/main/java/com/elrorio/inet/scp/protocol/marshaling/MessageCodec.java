/*
 * Frames SCP messages. read takes one type byte and hands the rest to the codec registered for it.
 * write looks up the codec by the message's exact class, writes its type byte, then the body, and
 * flushes. set must fill both lookup maps first, or every read and write throws IOException.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes SCP messages: the type byte, then the rest through the codec registered for the type.
 */
public class MessageCodec implements Codec<Message> {

    private final Map<Integer, Entry> entriesByType = new HashMap<Integer, Entry>();
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();

    public MessageCodec set(Entry... entries) {
        for (Entry entry : entries) {
            // A later entry with the same type or class replaces the earlier one.
            entriesByType.put(entry.type, entry);
            entriesByClass.put(entry.messageClass, entry);
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        // The mask maps the signed byte to 0..255, so a byte of -1 looks up 255 and 'C' looks up
        // 67.
        int type = ByteCodec.readByte(in) & 0xff;
        Entry entry = entriesByType.get(type);
        if (entry == null) {
            throw new IOException("Unknown scp message type: " + type);
        }
        return entry.codec.read(in);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Matching is by exact class; a subclass of a registered message class is not found.
        Entry entry = entriesByClass.get(message.getClass());
        if (entry == null) {
            throw new IOException("Unknown scp message: " + message.getClass());
        }
        out.write(entry.type);
        entry.codec.write(message, out);
        out.flush();
    }

    public static class Entry {
        public final int type;
        public final CodecBase codec;
        public final Class messageClass;

        public Entry(int type, CodecBase codec, Class messageClass) {
            this.type = type;
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClass);
            this.messageClass = messageClass;
        }
    }
}
