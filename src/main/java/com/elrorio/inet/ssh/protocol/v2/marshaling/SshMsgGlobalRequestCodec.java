/*
 * Encodes and decodes global request messages, whose common header is the request name and the
 * want-reply flag. The rest of the payload goes to a RequestCodec chosen by name. Entries are
 * indexed by name for decoding and by exact message class for encoding, and set fills both maps. A
 * name with no usable entry decodes into an unknown global request holding the remaining bytes,
 * whereas encoding an unregistered class has no fallback.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SshMsgGlobalRequestCodec implements Codec<Message> {

    /**
     * Decoding index from request name to entry; registering a name again replaces the previous
     * entry.
     */
    private final Map<String, Entry> entriesByName = new HashMap<String, Entry>();
    /**
     * Encoding index from exact message class to entry; several classes may share one entry.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();

    // Obfuscated string table, decoded at class initialization.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i % 5));
        }
        return new String(chars).intern();
    }

    private static int mask(int position) {
        switch (position) {
            case 0:
                return 58;
            case 1:
                return 86;
            case 2:
                return 8;
            case 3:
                return 52;
            default:
                return 58;
        }
    }

    public SshMsgGlobalRequestCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Adds each entry under its name and under every class in its messageClasses, returning this
     * so calls can be chained; an empty argument list changes nothing.
     */
    public SshMsgGlobalRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            entriesByName.put(entry.requestName, entry);
            for (Class klass : entry.messageClasses) {
                entriesByClass.put(klass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        // There is no recipient channel in this header, so the name is the first field read.
        String requestName = StringCodec.readUsAsciiValue(stream);
        boolean wantReply = BooleanCodec.readBoolean(stream);
        // The catch covers both the lookup and the payload codec, so an IllegalArgumentException
        // from either ends in an unknown request.
        try {
            return entryForRequestName(requestName).codec.read(stream, wantReply);
        } catch (IllegalArgumentException e) {
            // The rest of the stream is read to its end and stored unparsed, along with the name
            // and flag.
            return new SshMsgGlobalRequestUnknown(requestName, wantReply, IoHelper.readAllBytes(stream));
        }
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        // Messages that are not SshMsgGlobalRequest fail this cast with ClassCastException.
        SshMsgGlobalRequest request = (SshMsgGlobalRequest) message;
        // Looked up first, so a failed lookup happens before any byte is written.
        Entry entry = entryForMessage(request);
        // The name is taken from the entry, so all classes sharing an entry are written with the
        // same name.
        StringCodec.writeUsAsciiValue(entry.requestName, stream);
        BooleanCodec.writeBoolean(request.wantReply, stream);
        entry.codec.write(request, stream);
    }

    @Override
    public String toString() {
        return STRINGS[1] +
                entriesByName +
                STRINGS[2] + entriesByClass +
                '}';
    }

    /**
     * Maps a wire name to its entry; with MessageCodec.strict false, an unknown name throws
     * IllegalArgumentException, which read turns into the unknown-request fallback.
     */
    private Entry entryForRequestName(String requestName) {
        Entry entry = entriesByName.get(requestName);
        if (!MessageCodec.strict) {
            if (entry == null) {
                throw new IllegalArgumentException(STRINGS[3] + requestName);
            }
        }
        return entry;
    }

    private Entry entryForMessage(SshMsgGlobalRequest request) {
        // Exact-class lookup via getClass, so subclasses of a registered class are not found.
        Entry entry = entriesByClass.get(request.getClass());
        if (!MessageCodec.strict) {
            if (entry == null) {
                throw new IllegalArgumentException(STRINGS[0] + request.getClass());
            }
        }
        return entry;
    }

    /**
     * Payload codec for one request name: read starts right after the want-reply flag and receives
     * that flag, and write emits only the bytes after the header.
     */
    public static interface RequestCodec {
        SshMsgGlobalRequest read(InputStream stream, boolean wantReply) throws IOException;
        void write(SshMsgGlobalRequest request, OutputStream stream) throws IOException;
    }

    public static class Entry {

        public final String requestName;
        public final RequestCodec codec;
        public final Class[] messageClasses;

        // Obfuscated string table, decoded at class initialization.
        private static final String[] STRINGS = {
                decode(""), decode(""), decode("")
        };

        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask(i % 5));
            }
            return new String(chars).intern();
        }

        private static int mask(int position) {
            switch (position) {
                case 0:
                    return 26;
                case 1:
                    return 3;
                case 2:
                    return 98;
                case 3:
                    return 57;
                default:
                    return 78;
            }
        }

        /**
         * All three arguments are passed to Checks.checkNotNull before assignment; messageClasses
         * keeps the caller's array.
         */
        public Entry(String requestName, RequestCodec codec, Class... messageClasses) {
            Checks.checkNotNull(requestName);
            this.requestName = requestName;
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }

        @Override
        public String toString() {
            return STRINGS[2] +
                    requestName + '\'' +
                    STRINGS[1] + codec +
                    STRINGS[0] + Arrays.toString(messageClasses) +
                    '}';
        }
    }
}
