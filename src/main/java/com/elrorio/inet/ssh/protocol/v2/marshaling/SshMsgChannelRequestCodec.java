/*
 * Encodes and decodes channel request messages. It reads or writes the common header (recipient
 * channel, request type, want-reply flag) and hands the rest of the payload to a per-type
 * RequestCodec. Each registered Entry is indexed twice: by request type string for reading and by
 * message class for writing, and set fills both maps together. Reading a type with no usable entry
 * falls back to an unknown-request message that keeps the remaining bytes unparsed, while writing
 * has no such fallback.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestUnknown;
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

public class SshMsgChannelRequestCodec implements Codec<Message> {

    /**
     * Lookup used by read, keyed by the request type string; when two entries share a type, the
     * one registered last wins.
     */
    private final Map<String, Entry> entriesByType = new HashMap<String, Entry>();
    /**
     * Lookup used by write, keyed by exact message class, so one entry can be reached through each
     * class listed in its messageClasses.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();

    // Obfuscated string table, decoded at class initialization.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with mask(i % 5), so the five mask values repeat every five characters,
     * then interns the result; an empty input gives an empty array and an empty string.
     */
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
                return 29;
            case 1:
                return 91;
            case 2:
                return 37;
            case 3:
                return 126;
            default:
                return 93;
        }
    }

    public SshMsgChannelRequestCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Registers each entry in both maps and returns this for chaining; a type or class already
     * present is overwritten. For example, Entry("exec", c, A.class, B.class) adds one type key
     * and two class keys, all pointing at the same entry.
     */
    public SshMsgChannelRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {

            entriesByType.put(entry.requestType, entry);
            for (Class klass : entry.messageClasses) {
                entriesByClass.put(klass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        // The header fields are read in wire order before any payload, because the request type
        // must be known before a payload codec can be chosen.
        int recipientChannel = Uint32Codec.readValue(stream);
        String requestType = StringCodec.readUsAsciiValue(stream);
        boolean wantReply = BooleanCodec.readBoolean(stream);
        // The try also covers the entry codec's own read, so an IllegalArgumentException thrown
        // while parsing a known type's payload also becomes an unknown-request message.
        try {
            return entryForRequestType(requestType).codec.read(stream, recipientChannel, wantReply);
        } catch (IllegalArgumentException e) {
            // The stream is read to its end and those remaining payload bytes are stored unparsed,
            // next to the header values already read.
            return new SshMsgChannelRequestUnknown(recipientChannel, requestType, wantReply, IoHelper.readAllBytes(stream));
        }
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        // Only SshMsgChannelRequest instances are accepted; any other Message fails here with
        // ClassCastException before anything is written.
        SshMsgChannelRequest request = (SshMsgChannelRequest) message;
        // Resolved before any header field is written, so a failed lookup leaves nothing partial
        // on the stream.
        Entry entry = entryForMessage(request);
        Uint32Codec.writeValue(request.recipientChannel, stream);
        // The type written comes from the entry, not the message, so every class mapped to one
        // entry is sent under that entry's type.
        StringCodec.writeUsAsciiValue(entry.requestType, stream);
        BooleanCodec.writeBoolean(request.wantReply, stream);
        entry.codec.write(request, stream);
    }

    @Override
    public String toString() {
        return STRINGS[1] +
                entriesByType +
                STRINGS[2] + entriesByClass +
                '}';
    }

    /**
     * Returns the entry for a wire request type; when MessageCodec.strict is false, a missing type
     * throws IllegalArgumentException, which read catches.
     */
    private Entry entryForRequestType(String requestType) {
        Entry entry = entriesByType.get(requestType);
        if (!MessageCodec.strict) {
            if (entry == null) {
                throw new IllegalArgumentException(STRINGS[0] + requestType);
            }
        }
        return entry;
    }

    private Entry entryForMessage(SshMsgChannelRequest request) {
        // getClass matches only the exact runtime class, so a subclass of a registered class needs
        // its own registration.
        Entry entry = entriesByClass.get(request.getClass());
        if (!MessageCodec.strict) {
            if (entry == null) {
                throw new IllegalArgumentException(STRINGS[3] + request.getClass());
            }
        }
        return entry;
    }

    /**
     * Handles the payload after the common header. read receives the stream positioned after the
     * want-reply flag, together with the header values already read. write must emit only the
     * payload, since the outer codec writes the header.
     */
    public static interface RequestCodec {
        SshMsgChannelRequest read(InputStream stream, int recipientChannel, boolean wantReply) throws IOException;
        void write(SshMsgChannelRequest request, OutputStream stream) throws IOException;
    }

    /**
     * Binds one request type to its payload codec and to the message classes that are written
     * under that type.
     */
    public static class Entry {

        public final String requestType;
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
                    return 72;
                case 1:
                    return 64;
                case 2:
                    return 88;
                case 3:
                    return 1;
                default:
                    return 70;
            }
        }

        /**
         * Type, codec and class array are each passed to Checks.checkNotNull before assignment;
         * the class array is stored as the caller passed it.
         */
        public Entry(String requestType, RequestCodec codec, Class... messageClasses) {
            Checks.checkNotNull(requestType);
            this.requestType = requestType;
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }

        @Override
        public String toString() {
            return STRINGS[0] +
                    requestType + '\'' +
                    STRINGS[2] + codec +
                    STRINGS[1] + Arrays.toString(messageClasses) +
                    '}';
        }
    }
}
