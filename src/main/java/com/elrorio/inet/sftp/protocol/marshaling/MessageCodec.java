/*
 * Frames SFTP messages as blocks whose first byte picks a per-type codec. set registers each Entry
 * in two maps, by type for reading and by message class for writing, and both must be filled
 * before read or write. read takes one block through ByteBlocks, looks up its type and gives the
 * rest of the block to that codec. write does the reverse: the type byte, then the codec's output,
 * framed as one block.
 */
package com.elrorio.inet.sftp.protocol.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.ByteBlocks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes SFTP packets: a 32-bit length, the message type byte and the data that the type's codec reads
 * and writes.
 */
public class MessageCodec implements Codec<Message> {

    private final Map<Integer, Entry> entriesByType = new HashMap<Integer, Entry>();
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();

    /**
     * A later entry with the same type or class replaces the earlier one. Returning this allows
     * chained calls.
     */
    public MessageCodec set(Entry... entries) {
        for (Entry entry : entries) {
            entriesByType.put(entry.type, entry);
            for (Class messageClass : entry.messageClasses) {
                entriesByClass.put(messageClass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream is) throws IOException {
        byte[] packet = ByteBlocks.read(is);
        // An empty block has no type byte to dispatch on.
        if (packet.length == 0) {
            throw new IOException("Empty SFTP packet");
        }
        // Masking with 0xff reads the type as unsigned, so byte 0xC8 looks up 200 rather than -56.
        Entry entry = entriesByType.get(packet[0] & 0xff);
        if (entry == null) {
            throw new IOException("Unknown SFTP message type: " + (packet[0] & 0xff));
        }
        // The inner codec sees only the bytes after the type byte.
        return entry.codec.read(new ByteArrayInput(packet, 1, packet.length - 1));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        // The lookup uses the exact runtime class, so a subclass of a registered class is not
        // found unless it is listed itself.
        Entry entry = entriesByClass.get(message.getClass());
        if (entry == null) {
            throw new IOException("Unknown SFTP message: " + message.getClass());
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(entry.type);
        entry.codec.write(message, packet);
        // The body is buffered first so the whole packet is complete before it is framed and sent.
        ByteBlocks.write(packet.toByteArray(), os);
    }

    public static class Entry {
        public final int type;
        public final Codec<Message> codec;
        public final Class[] messageClasses;

        public Entry(int type, Codec<Message> codec, Class... messageClasses) {
            this.type = type;
            Checks.checkNotNull(codec);
            this.codec = codec;
            this.messageClasses = messageClasses;
        }
    }
}
