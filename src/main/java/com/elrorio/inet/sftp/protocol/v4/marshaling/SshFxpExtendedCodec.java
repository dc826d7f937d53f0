/*
 * Reads and writes the body of an SFTP extended request: a uint32 request id, a US-ASCII request
 * name, then a payload specific to that name. The payload is handled by a TypeCodec taken from a
 * registered Entry. Entries are indexed twice: by name, so read can pick the payload codec from
 * the wire, and by message class, so write can pick the name and codec from the object. When read
 * meets a name with no entry, it does not fail; it returns an SshFxpExtendedUnknown that keeps the
 * id, the name and the remaining bytes. Entries must be registered through the constructor or set
 * before read or write can resolve anything.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedUnknown;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SshFxpExtendedCodec implements Codec<Message> {

    /**
     * Error-message prefixes: slot 0 for an unknown name, slot 1 for an unknown class.
     */
    private static final String[] decodedStrings;
    /**
     * Used by read. A later entry with the same name replaces the earlier one.
     */
    private final Map<String, Entry> entriesByType = new HashMap();
    /**
     * Used by write. Keys are exact runtime classes, so a subclass of a registered class does not
     * match.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap();

    public SshFxpExtendedCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Adds every entry to both maps and returns this so calls can be chained. An empty array
     * changes nothing, and a null element throws NullPointerException when its type is read.
     */
    public SshFxpExtendedCodec set(Entry... entries) {
        Entry[] entryArray = entries;
        int i = 0;
        int length = entries.length;
        while (i < length) {
            Entry entry = entryArray[i];
            this.entriesByType.put(entry.type, entry);
            this.entriesByClass.put(entry.messageClass, entry);
            i++;
        }
        return this;
    }

    @Override
    public Message read(InputStream is) throws IOException {
        // The id comes before the name on the wire, and the id is handed to the payload codec
        // because it has already been consumed here.
        int id = Uint32Codec.readValue(is);
        String type = StringCodec.readUsAsciiValue(is);
        // An IllegalArgumentException from the lookup, or from the chosen codec's own read, ends
        // up in the catch below.
        try {
            return entryForType(type).codec.read(is, id);
        } catch (IllegalArgumentException e) {
            // Whatever is left in the stream becomes the opaque payload. If a registered codec
            // threw partway through, only the bytes after the point where it stopped are kept.
            byte[] data = IoHelper.readAllBytes(is);
            return new SshFxpExtendedUnknown(id, type, data);
        }
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        // A message that is not an SshFxpExtended fails here with ClassCastException before
        // anything is written.
        SshFxpExtended ext = (SshFxpExtended) message;
        // The lookup happens before any output, so an unregistered class throws
        // IllegalArgumentException without leaving a partial message in the stream.
        Entry entry = entryForMessage(ext);
        Uint32Codec.writeValue(ext.id, os);
        // The name written is the one registered for the class, not one carried by the message.
        // The payload codec then writes only what follows the name.
        StringCodec.writeUsAsciiValue(entry.type, os);
        entry.codec.write(ext, os);
    }

    /**
     * The exception message is decodedStrings[0] followed by the unknown name. read() depends on
     * this being an IllegalArgumentException, because that is what it catches.
     */
    private Entry entryForType(String type) {
        Entry entry = this.entriesByType.get(type);
        if (FileAttributesCodec.controlFlag == 0) {
            if (entry == null) {
                throw new IllegalArgumentException(decodedStrings[0] + type);
            }
        }
        return entry;
    }

    /**
     * The write-path counterpart of entryForType: the message is decodedStrings[1] plus the class.
     * Here the exception is not caught and reaches the caller of write.
     */
    private Entry entryForMessage(SshFxpExtended message) {
        Entry entry = this.entriesByClass.get(message.getClass());
        if (FileAttributesCodec.controlFlag == 0) {
            if (entry == null) {
                throw new IllegalArgumentException(decodedStrings[1] + message.getClass());
            }
        }
        return entry;
    }

    static {
        // XOR-decodes the string table
        String[] strings = new String[2];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Same two-pass scheme as in Messages4, with its own five keys. It fills slots 0 and 1,
        // then publishes the array.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int key;
                char c = chars[pos];
                switch (pos % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 25;
                        break;
                    default:
                        key = 105;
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
    }

    /**
     * Binds one request name to its payload codec and message class. The outer codec indexes each
     * entry under both its type and its messageClass.
     */
    public static class Entry {
        /**
         * Three-slot table of fragments that toString places around the field values.
         */
        private static final String[] decodedStrings;
        public final String type;
        public final TypeCodec codec;
        public final Class messageClass;

        static {
            // XOR-decodes the string table
            String[] strings = new String[3];
            String[] target = strings;
            int index = 0;
            String encoded = "";
            int state = -1;
            // Three passes: state -1 fills slot 0, state 0 fills slot 1 and state 1 fills slot 2,
            // then the array is published and the loop breaks.
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; length > pos; pos++) {
                    int key;
                    char c = chars[pos];
                    switch (pos % 5) {
                        case 0:
                            key = 7;
                            break;
                        case 1:
                            key = 122;
                            break;
                        case 2:
                            key = 115;
                            break;
                        case 3:
                            key = 77;
                            break;
                        default:
                            key = 44;
                            break;
                    }
                    chars[pos] = (char) (c ^ key);
                }
                String decoded = new String(chars).intern();
                switch (state) {
                    case 0:
                        target[index] = decoded;
                        target = strings;
                        index = 2;
                        encoded = "";
                        state = 1;
                        continue;
                    case 1:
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
        }

        /**
         * Each argument goes through Checks.checkNotNull before it is assigned. The maps in the
         * outer codec rely on type and messageClass as keys.
         */
        public Entry(String type, TypeCodec codec, Class messageClass) {
            Checks.checkNotNull(type);
            this.type = type;
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClass);
            this.messageClass = messageClass;
        }

        @Override
        public String toString() {
            // Slot 2 comes first, then the type and a quote, slot 1 and the codec, slot 0 and the
            // class, and a closing brace.
            return decodedStrings[2] + this.type + '\'' + decodedStrings[1] + this.codec + decodedStrings[0] + this.messageClass + '}';
        }
    }

    /**
     * Reads and writes only the payload that follows the id and name. read is given the id because
     * the outer codec has already consumed it, and write must not emit the id or name, because the
     * outer codec writes them.
     */
    public interface TypeCodec {
        SshFxpExtended read(InputStream inputStream, int i) throws IOException;

        void write(SshFxpExtended sshFxpExtended, OutputStream outputStream) throws IOException;
    }
}
