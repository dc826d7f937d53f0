/*
 * Reads and writes the body of an SFTP extended reply, which carries a uint32 request id and a
 * payload but no name. Because the wire gives no type, read cannot choose a payload codec; it
 * returns an SshFxpExtendedReplyRaw holding the id and the unparsed remainder. A caller that knows
 * which reply it expects then passes that raw reply and the reply class to convert, which parses
 * the bytes with the registered codec. write chooses the codec from the reply's runtime class and
 * emits the id followed by the payload.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyRaw;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SshFxpExtendedReplyCodec implements Codec<Message> {

    /**
     * Prefix of the message thrown when a reply class has no entry.
     */
    private static final String decodedStrings;
    /**
     * The only index. A later entry for the same class replaces the earlier one.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap();

    public SshFxpExtendedReplyCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Registers each entry by class and returns this. An empty array changes nothing.
     */
    public SshFxpExtendedReplyCodec set(Entry... entries) {
        Entry[] entryArray = entries;
        int i = 0;
        int length = entries.length;
        while (i < length) {
            Entry entry = entryArray[i];
            this.entriesByClass.put(entry.messageClass, entry);
            i++;
        }
        return this;
    }

    @Override
    public Message read(InputStream is) throws IOException {
        int id = Uint32Codec.readValue(is);
        // The payload is kept whole, because no registered codec can be chosen without knowing the
        // expected reply class.
        byte[] data = IoHelper.readAllBytes(is);
        return new SshFxpExtendedReplyRaw(id, data);
    }

    /**
     * Parses the stored bytes from a fresh ByteArrayInput and passes along the id that read had
     * already consumed. The cast to M is unchecked, so if the registered codec returns another
     * reply type, the ClassCastException appears where the caller uses the result.
     */
    public <M extends SshFxpExtendedReply> M convert(SshFxpExtendedReplyRaw reply, Class<M> type) throws IOException {
        ByteArrayInput is = new ByteArrayInput(reply.data);
        return (M) entryForClass(type).codec.read(is, reply.id);
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpExtendedReply reply = (SshFxpExtendedReply) message;
        Entry entry = entryForReply(reply);
        // No name is written between the id and the payload, which mirrors read.
        Uint32Codec.writeValue(reply.id, os);
        entry.codec.write(reply, os);
    }

    private Entry entryForReply(SshFxpExtendedReply reply) {
        return entryForClass(reply.getClass());
    }

    /**
     * Shared by convert and write. An unregistered class throws IllegalArgumentException with the
     * prefix followed by the class.
     */
    private Entry entryForClass(Class messageClass) {
        Entry entry = this.entriesByClass.get(messageClass);
        if (FileAttributesCodec.controlFlag == 0) {
            if (entry == null) {
                throw new IllegalArgumentException(decodedStrings + messageClass);
            }
        }
        return entry;
    }

    static {
        // XOR-decodes the error message prefix
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
            int key;
            char c = chars[pos];
            switch (pos % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[pos] = (char) (c ^ key);
        }
        decodedStrings = new String(chars).intern();
    }

    /**
     * Binds one reply payload codec to its reply class.
     */
    public static class Entry {
        private static final String[] decodedStrings;
        public final TypeCodec codec;
        public final Class messageClass;

        static {
            // XOR-decodes the string table
            String[] strings = new String[2];
            String[] target = strings;
            int index = 0;
            String encoded = "";
            int state = -1;
            // Two passes fill slots 0 and 1, and the second publishes the array.
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; length > pos; pos++) {
                    int key;
                    char c = chars[pos];
                    switch (pos % 5) {
                        case 0:
                            key = 36;
                            break;
                        case 1:
                            key = 48;
                            break;
                        case 2:
                            key = 15;
                            break;
                        case 3:
                            key = 44;
                            break;
                        default:
                            key = 122;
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
         * Both arguments go through Checks.checkNotNull before they are assigned. messageClass
         * becomes the map key in the outer codec.
         */
        public Entry(TypeCodec codec, Class messageClass) {
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClass);
            this.messageClass = messageClass;
        }

        @Override
        public String toString() {
            // Slot 1 comes first, then the codec, slot 0 and the class, and a closing brace.
            return decodedStrings[1] + this.codec + decodedStrings[0] + this.messageClass + '}';
        }
    }

    /**
     * Handles only the payload after the id. read is given the id because raw reading or convert
     * already has it, and write must not emit the id, because the outer codec writes it.
     */
    public interface TypeCodec {
        SshFxpExtendedReply read(InputStream inputStream, int i) throws IOException;

        void write(SshFxpExtendedReply sshFxpExtendedReply, OutputStream outputStream) throws IOException;
    }
}
