/*
 * Encodes and decodes SSH user-authentication request messages by splitting each one into a shared
 * header and a body that depends on the method. The header holds the user name, the service name
 * and the method name. On reading, the method name picks a registered Entry, and that entry's
 * MethodCodec reads the rest of the stream. On writing, the message's runtime class picks the
 * Entry, the header is written using the entry's method name, and the entry's codec writes the
 * body. Both lookups need entries registered through the constructor or set before any read or
 * write.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestUnknown;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SshMsgUserAuthRequestCodec implements Codec<Message> {

    /**
     * Used by read to map a method name taken from the wire to its entry.
     */
    private final Map<String, Entry> entriesByMethod = new HashMap<String, Entry>();
    /**
     * Used by write and keyed by exact message class, so an entry that lists several classes
     * appears once under each of them.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();
    private static final String[] strings;

    public SshMsgUserAuthRequestCodec(Entry... entries) {
        set(entries);
    }


    /**
     * Entries are applied in argument order, and a later entry overwrites an earlier one on the
     * same method name or class. For example, set(a, b) where both list one class maps that class
     * to b. When a method name is overwritten, the old entry's classes stay in entriesByClass.
     */
    public SshMsgUserAuthRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            this.entriesByMethod.put(entry.method, entry);
            for (Class messageClass : entry.messageClasses) {
                this.entriesByClass.put(messageClass, entry);
            }
        }
        return this;
    }


    @Override
    public Message read(InputStream in) throws IOException {
        // Read in the same order write emits them: the user name as UTF-8, then the service and
        // method names as US-ASCII.
        String username = StringCodec.readUtf8Value(in);
        String serviceName = StringCodec.readUsAsciiValue(in);
        String method = StringCodec.readUsAsciiValue(in);

        try {
            return entryForMethod(method).codec.read(in, username, serviceName);

        } catch (IllegalArgumentException e) {

            // Also reached for any IllegalArgumentException thrown by the method codec, in which
            // case rawMessage holds only the bytes that codec left unread.
            byte[] rawMessage = IoHelper.readAllBytes(in);
            return new SshMsgUserAuthRequestUnknown(username, serviceName, method, rawMessage);
        }
    }


    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Any Message that is not a user-auth request fails here with ClassCastException before
        // anything is written.
        SshMsgUserAuthRequest smsg = (SshMsgUserAuthRequest) message;
        Entry e = entryForMessage(smsg);

        StringCodec.writeUtf8Value(smsg.username, out);
        StringCodec.writeUsAsciiValue(smsg.serviceName, out);
        // Taken from the entry rather than the message, so the name on the wire matches the codec
        // that writes the body.
        StringCodec.writeUsAsciiValue(e.method, out);

        e.codec.write(smsg, out);
    }


    @Override
    public String toString() {
        return strings[1] + entriesByMethod + strings[2] + entriesByClass + '}';
    }


    /**
     * Outside strict mode an unknown name throws IllegalArgumentException, which read turns into
     * an unknown-request message.
     */
    private Entry entryForMethod(String method) {

        Entry entry = entriesByMethod.get(method);
        if (MessageCodec.strict) {
            return entry;
        }

        if (entry != null) {
            return entry;
        }

        throw new IllegalArgumentException(strings[3] + method);
    }


    /**
     * Matches the exact runtime class, so a subclass of a registered class gets no entry unless it
     * is registered itself.
     */
    private Entry entryForMessage(SshMsgUserAuthRequest message) {

        Entry entry = entriesByClass.get(message.getClass());
        if (MessageCodec.strict) {
            return entry;
        }

        if (entry != null) {
            return entry;
        }

        throw new IllegalArgumentException(strings[0] + message.getClass());
    }



    public static interface MethodCodec {

        public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException;

        public void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException;
    }

    public static class Entry {

        public final String method;
        public final MethodCodec codec;
        public final Class[] messageClasses;
        private static final String[] strings;

        // Unmasks the XOR-masked text fragments once at class load.
        static {
            // Slots fill in order 0, 1, 2 as state moves from -1 to 0 to 1, and the loop exits
            // after slot 2. Each character's key cycles with its position modulo 5.
            String[] decoded = new String[3];
            int index = 0;
            String masked = "";
            int state = -1;
            while (true) {
                char[] chars = masked.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 39;
                            break;
                        case 1:
                            key = 105;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 74;
                            break;
                        default:
                            key = 69;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                String value = new String(chars).intern();
                switch (state) {
                    case 0:
                        decoded[index] = value;
                        index = 2;
                        masked = "";
                        state = 1;
                        continue;
                    case 1:
                        decoded[index] = value;
                        break;
                    default:
                        decoded[index] = value;
                        index = 1;
                        masked = "";
                        state = 0;
                        continue;
                }
                break;
            }
            strings = decoded;
        }

        /**
         * The varargs array is stored as given, not copied, so later changes to it affect what set
         * registers.
         */
        public Entry(String method, MethodCodec codec, Class... messageClasses) {
            Checks.checkNotNull(method);
            this.method = method;
            Checks.checkNotNull(codec);
            this.codec = codec;
            Checks.checkNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }


        @Override
        public String toString() {
            return strings[0] + method + '\'' + strings[2] + codec + strings[1] + Arrays.toString(messageClasses) + '}';
        }
    }


    // Unmasks the XOR-masked text fragments once at class load.
    static {
        // Same walk with four slots, filled 0 to 3 before the loop exits; toString and the lookup
        // errors index into these slots.
        String[] decoded = new String[4];
        int index = 0;
        String masked = "";
        int state = -1;
        while (true) {
            char[] chars = masked.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 113;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            String value = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    masked = "";
                    state = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    masked = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    masked = "";
                    state = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
    }
}
